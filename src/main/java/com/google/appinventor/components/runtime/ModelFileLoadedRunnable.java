/*
 * Fires the TensorFlowLite component's ModelFileLoaded event on whichever thread runs this
 * Runnable.
 */
package com.google.appinventor.components.runtime;

class ModelFileLoadedRunnable implements Runnable {

  final TensorFlowLite tflite;

  ModelFileLoadedRunnable(TensorFlowLite tflite) {
    this.tflite = tflite;
  }

  @Override
  public void run() {
    tflite.ModelFileLoaded();
  }
}
