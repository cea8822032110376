package com.google.appinventor.components.runtime;

import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;

import eltos.simpledialogfragment.color.SimpleColorWheelDialog;

public class ColorPicker extends AndroidNonvisibleComponent implements Component {
   public ColorPicker(ComponentContainer container) {
      super(container.$form());
   }

   @SimpleFunction
   public void ShowColorPickingDialog(int color) {
      // color sets the initial selection and alpha(true) lets the user pick transparency. The
      // popup is registered with Form before it is shown.
      SimpleColorWheelDialog dialog = SimpleColorWheelDialog.build().title("选择颜色").color(color).alpha(true).setDialogResultListener(new ColorDialogResultListener(this));
      Form.addPopup(dialog);
      dialog.show(this.form, "dialogTagColor");
   }

   @SimpleEvent
   public void AfterColorChose(int color) {
      EventDispatcher.dispatchEvent(this, "AfterColorChose", color);
   }
}
