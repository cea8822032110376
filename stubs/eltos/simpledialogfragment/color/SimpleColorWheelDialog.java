/*
 * Stand-in for the colour-wheel dialog library, which needs code that is not served here. A plain
 * dialog: the user enters a colour as #AARRGGBB or #RRGGBB, starting from the given one. OK hands
 * the colour to the listener under COLOR with BUTTON_POSITIVE; an entry that is no colour is
 * refused; Cancel hands BUTTON_NEGATIVE.
 */
package eltos.simpledialogfragment.color;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;

public class SimpleColorWheelDialog extends DialogFragment {
  public static final String COLOR = "color";

  /** Told how the dialog ended: which button, and the colour under COLOR. */
  public interface OnDialogResultListener {
    boolean onResult(String dialogTag, int which, Bundle extras);
  }

  private String title;
  private int color;
  private boolean alpha;
  private OnDialogResultListener listener;

  public static SimpleColorWheelDialog build() {
    return new SimpleColorWheelDialog();
  }

  public SimpleColorWheelDialog title(String title) {
    this.title = title;
    return this;
  }

  public SimpleColorWheelDialog color(int color) {
    this.color = color;
    return this;
  }

  public SimpleColorWheelDialog alpha(boolean alpha) {
    this.alpha = alpha;
    return this;
  }

  public SimpleColorWheelDialog setDialogResultListener(OnDialogResultListener listener) {
    this.listener = listener;
    return this;
  }

  public void show(Activity activity, String tag) {
    show(activity.getFragmentManager(), tag);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final EditText entry = new EditText(getActivity());
    entry.setText(String.format("#%08X", color));
    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title)
        .setView(entry).setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int which) {
            listener.onResult(getTag(), which, new Bundle());
          }
        }).create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      public void onShow(DialogInterface d) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
          int chosen;
          try {
            chosen = Color.parseColor(entry.getText().toString().trim());
          } catch (IllegalArgumentException e) {
            entry.setError("不是颜色");
            return;
          }
          Bundle extras = new Bundle();
          extras.putInt(COLOR, alpha ? chosen : chosen | 0xFF000000);
          listener.onResult(getTag(), DialogInterface.BUTTON_POSITIVE, extras);
          dismiss();
        });
      }
    });
    return dialog;
  }
}
