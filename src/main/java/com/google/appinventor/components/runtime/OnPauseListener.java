/*
 * A single no-argument callback that each implementer fills with its own action.
 */
package com.google.appinventor.components.runtime;

/** Told when the screen runs onPause. */
public interface OnPauseListener {
  void onPause();
}
