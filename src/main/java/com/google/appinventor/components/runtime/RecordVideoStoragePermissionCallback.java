/*
 * Resumes video recording after the storage permission prompt. A grant sets CameraViewer's static
 * storagePermissionGranted flag and calls StartRecordVideo2 with the saved quality. A denial is
 * reported under StartRecordVideo with WRITE_EXTERNAL_STORAGE.
 */
package com.google.appinventor.components.runtime;

import android.Manifest;

class RecordVideoStoragePermissionCallback implements PermissionResultHandler {

  final CameraViewer viewer;
  final int quality;

  RecordVideoStoragePermissionCallback(CameraViewer viewer, int quality) {
    this.viewer = viewer;
    this.quality = quality;
  }

  @Override
  public void HandlePermissionResponse(String permission, boolean granted) {
    if (granted) {
      CameraViewer.storagePermissionGranted = true;
      viewer.StartRecordVideo2(quality);
    } else {
      viewer.container.$form().dispatchPermissionDeniedEvent(viewer,
          "StartRecordVideo", Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
  }
}
