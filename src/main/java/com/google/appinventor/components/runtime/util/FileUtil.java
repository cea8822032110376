/*
 * Resolves file names as app code writes them into real paths, then maps or reads files through
 * those paths.
 */
package com.google.appinventor.components.runtime.util;

import android.os.Environment;

import com.google.appinventor.components.runtime.Form;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/** Files named the way app code names them. */
public class FileUtil {
  private FileUtil() {
  }

  /** /sdcard/... is external storage; a relative name is in the screen's own folder. */
  public static String toAbsolutePath(Form form, String path) {
    if (path.startsWith("file://")) {
      path = path.substring(7);
    }
    if (path.startsWith("/sdcard/")) {
      // Dropping eight characters removes "/sdcard/", so "/sdcard/a.jpg" becomes a.jpg under the
      // external storage directory.
      return new File(Environment.getExternalStorageDirectory(), path.substring(8)).getPath();
    }
    if (path.startsWith("/")) {
      return path;
    }
    // Example: "model.tflite" becomes that name inside form.getFilesDir().
    return new File(form.getFilesDir(), path).getPath();
  }

  public static MappedByteBuffer mapFile(Form form, String path) throws IOException {
    RandomAccessFile file = new RandomAccessFile(toAbsolutePath(form, path), "r");
    try {
      // The whole file, from 0 to its length, is mapped read-only. Closing the file afterwards
      // does not undo the mapping, which stays valid after this returns.
      return file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
    } finally {
      file.close();
    }
  }

  public static byte[] readFile(Form form, String path) throws IOException {
    // The whole file is read into memory at once.
    return Files.readAllBytes(new File(toAbsolutePath(form, path)).toPath());
  }
}
