/*
 * Resumes StartMicrophone after the audio-recording permission prompt. A grant sets CameraViewer's
 * static audioPermissionGranted flag, which all viewers share, and calls StartMicrophone again. A
 * denial raises the permission-denied event for StartMicrophone with RECORD_AUDIO, whatever
 * permission string arrived.
 */
package com.google.appinventor.components.runtime;

import android.Manifest;

class MicrophonePermissionCallback implements PermissionResultHandler {

  final CameraViewer viewer;

  MicrophonePermissionCallback(CameraViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void HandlePermissionResponse(String permission, boolean granted) {
    if (granted) {
      CameraViewer.audioPermissionGranted = true;
      viewer.StartMicrophone();
    } else {
      viewer.container.$form().dispatchPermissionDeniedEvent(viewer,
          "StartMicrophone", Manifest.permission.RECORD_AUDIO);
    }
  }
}
