package com.google.appinventor.components.runtime;

class InferenceThread extends Thread {

  final TensorFlowLite tflite;

  InferenceThread(TensorFlowLite tflite) {
    this.tflite = tflite;
  }

  @Override
  public void run() {
    tflite.interpreter.runForMultipleInputsOutputs(
        TensorFlowLite.tensorsToArray(tflite.inputTensors),
        TensorFlowLite.tensorsToMap(tflite.outputTensors));
    tflite.form.runOnUiThread(new Runnable() {
      public void run() {
        tflite.InferenceCompleted();
      }
    });
  }
}
