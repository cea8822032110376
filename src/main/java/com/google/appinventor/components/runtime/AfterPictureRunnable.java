package com.google.appinventor.components.runtime;

class AfterPictureRunnable implements Runnable {

  final CameraViewer viewer;
  final String filePath;

  AfterPictureRunnable(CameraViewer viewer, String filePath) {
    this.viewer = viewer;
    this.filePath = filePath;
  }

  @Override
  public void run() {
    EventDispatcher.dispatchEvent(viewer, "AfterPicture", filePath);
  }
}
