package com.google.appinventor.components.runtime;

import android.os.Handler;
import android.os.Looper;

/** Calls back on the main thread after a delay, with that delay. */
public class DelayedCall {

  public interface Callback {
    void call(long delay);
  }

  final Callback callback;

  public DelayedCall(Callback callback) {
    this.callback = callback;
  }

  public void schedule(long delay) {
    new Handler(Looper.getMainLooper()).postDelayed(new LongCallRunnable(this, delay), delay);
  }
}
