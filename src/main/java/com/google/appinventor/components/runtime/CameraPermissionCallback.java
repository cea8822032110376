package com.google.appinventor.components.runtime;

import android.Manifest;

class CameraPermissionCallback implements PermissionResultHandler {

  final CameraViewer viewer;

  CameraPermissionCallback(CameraViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void HandlePermissionResponse(String permission, boolean granted) {
    if (granted) {
      CameraViewer.cameraPermissionGranted = true;
      viewer.StartCamera();
    } else {
      viewer.container.$form().dispatchPermissionDeniedEvent(viewer,
          "StartCamera", Manifest.permission.CAMERA);
    }
  }
}
