/*
 * Handles the result of the activity an InstallPermissionTask opened: it unregisters itself from
 * the installer's form and, on RESULT_OK, installs the installer's APK path through
 * PackageInstaller.
 */
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Intent;

import com.google.appinventor.components.runtime.util.PackageInstaller;

class PackageInstallResultListener implements ActivityResultListener {

  final InstallPermissionTask owner;

  PackageInstallResultListener(InstallPermissionTask owner) {
    this.owner = owner;
  }

  @Override
  public void resultReturned(int requestCode, int resultCode, Intent data) {
    owner.installer.form.unregisterForActivityResult(this);
    if (resultCode == Activity.RESULT_OK) {
      PackageInstaller.installApk(owner.installer.form, owner.installer.apkPath);
    }
  }
}
