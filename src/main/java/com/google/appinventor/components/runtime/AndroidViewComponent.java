package com.google.appinventor.components.runtime;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.appinventor.components.annotations.SimpleProperty;

/** A component with a view on the screen. */
public abstract class AndroidViewComponent implements Component {
  static final int MAX_RESIZE_TRIES = 10;
  static final int RESIZE_RETRY_MILLIS = 100;

  protected final ComponentContainer container;

  protected AndroidViewComponent(ComponentContainer container) {
    this.container = container;
  }

  public abstract View getView();

  @SimpleProperty
  public int Width() {
    return getView().getWidth();
  }

  /** Width in pixels. */
  @SimpleProperty
  public void Width(int width) {
    resizeWithRetry(width, -1, MAX_RESIZE_TRIES, null);
  }

  @SimpleProperty
  public int Height() {
    return getView().getHeight();
  }

  /** Height in pixels. */
  @SimpleProperty
  public void Height(int height) {
    resizeWithRetry(-1, height, MAX_RESIZE_TRIES, null);
  }

  /**
   * Applies the size (a negative one is kept) once the view has its layout, retrying later while
   * it has none, at most maxTries times; runAfter runs either way.
   */
  void resizeWithRetry(float newWidth, float newHeight, int maxTries, Runnable runAfter) {
    View view = getView();
    ViewGroup.LayoutParams params = view.getLayoutParams();
    if (params == null) {
      if (maxTries > 0) {
        new Handler(Looper.getMainLooper()).postDelayed(
            new AndroidViewRunnable(this, newWidth, newHeight, maxTries, runAfter),
            RESIZE_RETRY_MILLIS);
        return;
      }
    } else {
      if (newWidth >= 0) {
        params.width = (int) newWidth;
      }
      if (newHeight >= 0) {
        params.height = (int) newHeight;
      }
      view.setLayoutParams(params);
    }
    if (runAfter != null) {
      runAfter.run();
    }
  }

  /** Takes the view off the screen. */
  public void onDelete() {
    View view = getView();
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
  }
}
