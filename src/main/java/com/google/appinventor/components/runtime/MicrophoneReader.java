/*
 * Runs on a worker thread, reading PCM bytes from the viewer's current AudioRecord until the
 * viewer drops or replaces it.
 */
package com.google.appinventor.components.runtime;

import android.media.AudioRecord;
import android.util.Base64;

class MicrophoneReader implements Runnable {

  final CameraViewer viewer;
  final int bufferSize;

  MicrophoneReader(CameraViewer viewer, int bufferSize) {
    this.viewer = viewer;
    this.bufferSize = bufferSize;
  }

  /** While this recording runs, each read goes to OnAudioRecording as Base64. */
  @Override
  public void run() {
    // The record is captured once. Clearing or swapping viewer.audioRecord is what ends the loop,
    // so the viewer needs no other signal to stop this thread.
    AudioRecord record = viewer.audioRecord;
    byte[] buffer = new byte[bufferSize];
    while (record != null && viewer.audioRecord == record) {
      int read = record.read(buffer, 0, bufferSize);
      // The record is checked again after the blocking read, so data read while recording stopped
      // is not delivered. A zero or negative read, which AudioRecord uses for errors, is skipped.
      if (read > 0 && viewer.audioRecord == record) {
        viewer.OnAudioRecording(Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
      }
    }
  }
}
