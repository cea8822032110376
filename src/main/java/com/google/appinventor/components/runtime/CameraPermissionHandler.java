/*
 * Receives the user's answer to the permission prompt raised before taking a picture.
 */
package com.google.appinventor.components.runtime;

import android.Manifest;

/**
 * A helper class for handling the case where user responded to the permission
 * dialog.
 */
class CameraPermissionHandler implements PermissionResultHandler {

  final CameraViewer viewer;
  final int width;
  final int height;

  CameraPermissionHandler(
            CameraViewer viewer, int width, int height) {
    this.viewer = viewer;
    this.width = width;
    this.height = height;
  }

  @Override
  public void HandlePermissionResponse(String permission, boolean granted) {
    if (granted) {
      // The grant is recorded in a static flag shared by every CameraViewer, then the capture is
      // retried with the saved size.
      CameraViewer.storagePermissionGranted = true;
      viewer.TakePicture2(width, height);
    } else {
      // The permission argument is not consulted; a denial is always reported as the storage write
      // permission for TakePicture.
      viewer.container.$form().dispatchPermissionDeniedEvent(viewer,
          "TakePicture", Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
  }
}
