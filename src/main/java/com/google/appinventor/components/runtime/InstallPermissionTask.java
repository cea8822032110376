/*
 * Sends the user to the system page where this app can be allowed to install packages. run first
 * registers a PackageInstallResultListener to get a request code, then starts that page with it,
 * so the page's result comes back to that listener.
 */
package com.google.appinventor.components.runtime;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.appinventor.components.runtime.util.PackageInstaller;

public class InstallPermissionTask implements Runnable {

  final PackageInstaller installer;

  public InstallPermissionTask(PackageInstaller installer) {
    this.installer = installer;
  }

  @Override
  public void run() {
    // Registration comes first because the request code it returns must be passed to
    // startActivityForResult.
    int requestCode = installer.form.registerForActivityResult(
        new PackageInstallResultListener(this));
    installer.form.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + installer.form.getPackageName())), requestCode);
  }
}
