/*
 * Process-wide static fields, written by ReplForm.onCreate from the pairing code; the private
 * constructor means the class is never instantiated.
 */
package com.google.appinventor.components.runtime;

/** The pairing: the relay channel and the secret that signs new blocks. */
public class ReplCredentials {
  public static String channelId;
  public static byte[] hmacKey;

  private ReplCredentials() {
  }
}
