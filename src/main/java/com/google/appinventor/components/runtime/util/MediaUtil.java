/*
 * Checks whether a name points to external storage, and loads images from names resolved through
 * FileUtil.
 */
package com.google.appinventor.components.runtime.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.google.appinventor.components.runtime.Form;

import java.io.IOException;

/** Images named the way app code names them. */
public class MediaUtil {
  private MediaUtil() {
  }

  /**
   * True for both /sdcard/ spellings and for the real external storage path; other absolute or
   * relative paths count as not external.
   */
  public static boolean isExternalFile(String path) {
    return path.startsWith("/sdcard/") || path.startsWith("file:///sdcard/")
        || path.startsWith(Environment.getExternalStorageDirectory().getPath());
  }

  public static BitmapDrawable getBitmapDrawable(Form form, String path) throws IOException {
    // decodeFile returns null instead of throwing when the file is missing or is not an image, so
    // that case becomes an IOException that names the path.
    Bitmap bitmap = BitmapFactory.decodeFile(FileUtil.toAbsolutePath(form, path));
    if (bitmap == null) {
      throw new IOException("无法读取图像：" + path);
    }
    // The drawable is built with the form's resources so it takes on the display density.
    return new BitmapDrawable(form.getResources(), bitmap);
  }
}
