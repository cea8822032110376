package com.google.appinventor.components.runtime;

import android.view.View;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleProperty;

/** A view component that can fire Click. */
public abstract class ClickableViewComponent extends AndroidViewComponent {

  protected ClickableViewComponent(ComponentContainer container) {
    super(container);
  }

  @SimpleProperty
  public void Clickable(boolean clickable) {
    getView().setClickable(clickable);
    getView().setOnClickListener(clickable ? new View.OnClickListener() {
      public void onClick(View view) {
        Click();
      }
    } : null);
  }

  @SimpleEvent
  public void Click() {
    EventDispatcher.dispatchEvent(this, "Click");
  }
}
