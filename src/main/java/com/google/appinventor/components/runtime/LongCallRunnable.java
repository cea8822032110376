/*
 * When run, passes the stored delay to the owning DelayedCall's callback.
 */
package com.google.appinventor.components.runtime;

class LongCallRunnable implements Runnable {

  final long delay; final DelayedCall owner;

  LongCallRunnable(DelayedCall owner, long delay) {
    this.owner = owner;
    this.delay = delay;
  }

  @Override
  public void run() {
    owner.callback.call(delay);
  }
}
