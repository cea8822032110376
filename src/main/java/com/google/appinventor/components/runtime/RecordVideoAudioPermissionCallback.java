/*
 * Resumes video recording after the audio permission prompt. A grant sets CameraViewer's static
 * audioPermissionGranted flag and calls StartRecordVideo2 with the saved quality. A denial is
 * reported under the public name StartRecordVideo with RECORD_AUDIO.
 */
package com.google.appinventor.components.runtime;

import android.Manifest;

class RecordVideoAudioPermissionCallback implements PermissionResultHandler {

  final CameraViewer viewer;
  final int quality;

  RecordVideoAudioPermissionCallback(CameraViewer viewer, int quality) {
    this.viewer = viewer;
    this.quality = quality;
  }

  @Override
  public void HandlePermissionResponse(String permission, boolean granted) {
    if (granted) {
      CameraViewer.audioPermissionGranted = true;
      viewer.StartRecordVideo2(quality);
    } else {
      viewer.container.$form().dispatchPermissionDeniedEvent(viewer,
          "StartRecordVideo", Manifest.permission.RECORD_AUDIO);
    }
  }
}
