/*
 * Builds the package URI with Uri.fromFile, which gives a file: scheme URI of the file's path.
 */
package com.google.appinventor.components.runtime.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** The URI by which the package installer reads a package file. */
public class NougatUtil {
  private NougatUtil() {
  }

  public static Uri getPackageUri(Context context, File file) {
    return Uri.fromFile(file);
  }
}
