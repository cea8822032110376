/*
 * Generic callback: a result on success, or a message on failure.
 */
package com.google.appinventor.components.runtime.util;

/** The two outcomes of an asynchronous call. */
public interface AsyncCallbackPair<T> {
  void onSuccess(T result);

  void onFailure(String message);
}
