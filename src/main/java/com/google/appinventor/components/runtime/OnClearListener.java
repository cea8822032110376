/*
 * A single no-argument callback that each implementer fills with its own action.
 */
package com.google.appinventor.components.runtime;

/** Told when the screen runs onClear. */
public interface OnClearListener {
  void onClear();
}
