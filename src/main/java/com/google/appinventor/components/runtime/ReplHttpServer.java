/*
 * A holder for Response, an immutable triple of status, MIME type and body text; the outer class
 * itself has no instances.
 */
package com.google.appinventor.components.runtime;

/** What the companion answers to a request. */
public class ReplHttpServer {
  private ReplHttpServer() {
  }

  public static class Response {
    public final String status;
    public final String mimeType;
    public final String text;

    public Response(String status, String mimeType, String text) {
      this.status = status;
      this.mimeType = mimeType;
      this.text = text;
    }
  }
}
