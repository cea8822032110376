/*
 * Starts installing a package file. Without leave to request installs, it sends the user to the
 * settings page through InstallPermissionTask. Otherwise it opens the system installer on the
 * file.
 */
package com.google.appinventor.components.runtime.util;

import android.content.Intent;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.InstallPermissionTask;

import java.io.File;

/** Opens the system install screen for a package, asking leave to install first. */
public class PackageInstaller {
  public final Form form;
  public final String apkPath;

  private PackageInstaller(Form form, String apkPath) {
    this.form = form;
    this.apkPath = apkPath;
  }

  public static void installApk(Form form, String apkPath) {
    if (!form.getPackageManager().canRequestPackageInstalls()) {
      // Runs on the calling thread and returns without installing; the path stays in the instance
      // handed to the task.
      new InstallPermissionTask(new PackageInstaller(form, apkPath)).run();
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(NougatUtil.getPackageUri(form, new File(apkPath)),
        "application/vnd.android.package-archive");
    // Lets the installer read the URI it is given.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    form.startActivity(intent);
  }
}
