/*
 * Defers one resize attempt for an AndroidViewComponent: when run, it calls back into
 * resizeWithRetry with the stored size and one fewer remaining try, so each posted attempt counts
 * down the budget.
 */
package com.google.appinventor.components.runtime;

class AndroidViewRunnable implements Runnable {

  final AndroidViewComponent component;
  final float newWidth;
  final float newHeight;
  final int maxTries;
  final Runnable runAfter;

  AndroidViewRunnable(AndroidViewComponent component, float newWidth, float newHeight,
      int maxTries, Runnable runAfter) {
    this.component = component;
    this.newWidth = newWidth;
    this.newHeight = newHeight;
    this.maxTries = maxTries;
    this.runAfter = runAfter;
  }

  @Override
  public void run() {
    component.resizeWithRetry(newWidth, newHeight, maxTries - 1,
        runAfter);
  }
}
