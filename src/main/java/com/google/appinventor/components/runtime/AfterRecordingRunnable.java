package com.google.appinventor.components.runtime;

class AfterRecordingRunnable implements Runnable {

  final CameraViewer viewer;
  final String filePath;

  AfterRecordingRunnable(CameraViewer viewer, String filePath) {
    this.viewer = viewer;
    this.filePath = filePath;
  }

  @Override
  public void run() {
    EventDispatcher.dispatchEvent(viewer, "AfterRecording", filePath);
  }
}
