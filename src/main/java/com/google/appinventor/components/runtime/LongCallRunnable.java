package com.google.appinventor.components.runtime;

class LongCallRunnable implements Runnable {

  final long finalDelay; final DelayedCall owner;

  LongCallRunnable(DelayedCall owner, long delay) {
    this.owner = owner;
    finalDelay = delay;
  }

  @Override
  public void run() {
    owner.callback.call(finalDelay);
  }
}
