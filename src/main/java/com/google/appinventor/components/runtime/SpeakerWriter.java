/*
 * Plays one chunk of Base64 PCM on the viewer's AudioTrack, or drops the chunk when there is no
 * track.
 */
package com.google.appinventor.components.runtime;

import android.media.AudioTrack;
import android.util.Base64;

class SpeakerWriter implements Runnable {

  final CameraViewer viewer;
  final String pcm;

  SpeakerWriter(CameraViewer viewer, String pcm) {
    this.viewer = viewer;
    this.pcm = pcm;
  }

  /** Plays the Base64 PCM on the speaker's track, starting play when needed. */
  @Override
  public void run() {
    AudioTrack track = viewer.audioTrack;
    if (track != null) {
      byte[] bytes = Base64.decode(pcm, Base64.DEFAULT);
      // play is called only when the track is not already playing, so a run of chunks starts it
      // once.
      if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
        track.play();
      }
      track.write(bytes, 0, bytes.length);
    }
  }
}
