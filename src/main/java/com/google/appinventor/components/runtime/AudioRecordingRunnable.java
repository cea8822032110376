package com.google.appinventor.components.runtime;

class AudioRecordingRunnable implements Runnable {

  final CameraViewer viewer;
  final String bytebuff;

  AudioRecordingRunnable(CameraViewer viewer, String bytebuff) {
    this.viewer = viewer;
    this.bytebuff = bytebuff;
  }

  @Override
  public void run() {
    EventDispatcher.dispatchEvent(viewer, "OnAudioRecording", bytebuff);
  }
}
