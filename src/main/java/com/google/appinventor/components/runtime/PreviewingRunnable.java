/*
 * Carries one OnPreviewing message so the event is raised by whatever thread runs this Runnable.
 */
package com.google.appinventor.components.runtime;

class PreviewingRunnable implements Runnable {

  final CameraViewer viewer;
  final String message;

  PreviewingRunnable(CameraViewer viewer, String message) {
    this.viewer = viewer;
    this.message = message;
  }

  @Override
  public void run() {
    EventDispatcher.dispatchEvent(viewer, "OnPreviewing", message);
  }
}
