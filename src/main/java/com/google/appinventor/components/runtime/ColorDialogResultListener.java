package com.google.appinventor.components.runtime;

import android.content.DialogInterface;
import android.os.Bundle;

import eltos.simpledialogfragment.color.SimpleColorWheelDialog;

class ColorDialogResultListener implements SimpleColorWheelDialog.OnDialogResultListener {

  final ColorPicker picker;

  ColorDialogResultListener(ColorPicker picker) {
    this.picker = picker;
  }

  @Override
  public boolean onResult(String dialogTag, int which, Bundle extras) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      picker.AfterColorChose(extras.getInt(SimpleColorWheelDialog.COLOR));
    }
    return true;
  }
}
