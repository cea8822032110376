/*
 * Opens the ColorPicker's dialog and checks its behaviour. The dialog starts with the given colour
 * as #AARRGGBB text and stays open when the text doesn't parse. OK fires AfterColorChose with the
 * parsed ARGB value, and cancel fires nothing. shown() idles the main looper so the dialog is on
 * screen before it is fetched.
 */
package com.google.appinventor.components.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {
  static AlertDialog shown(ColorPicker picker, int color) {
    picker.ShowColorPickingDialog(color);
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void theUsersColourReachesAfterColorChose() {
    Form form = CoreTest.form();
    ColorPicker picker = new ColorPicker(form);
    List<Object[]> chosen = new ArrayList<Object[]>();
    EventDispatcher.registerEvent(picker, "AfterColorChose", CoreTest.recorder(chosen));

    // 0xFF336699 must appear as #FF336699, with alpha first.
    AlertDialog dialog = shown(picker, 0xFF336699);
    assertEquals("选择颜色", shadowOf(dialog).getTitle().toString());
    EditText entry = (EditText) shadowOf(dialog).getView();
    assertEquals("#FF336699", entry.getText().toString());
    entry.setText("no colour");
    // Text that doesn't parse leaves the dialog showing and fires no event.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(dialog.isShowing());
    entry.setText("#80112233");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // #80112233 reaches the handler as the int 0x80112233, with the alpha 0x80 kept.
    assertEquals(0x80112233, chosen.get(0)[0]);

    dialog = shown(picker, 0xFF000000);
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Cancel adds nothing, so the only event is still the earlier choice.
    assertEquals(1, chosen.size());
  }
}
