package com.google.appinventor.components.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The client's side: counts each reply and hands it to the callback, on the client's thread. */
class ClientMessageHandler extends Handler {

  final ConnectivityService.ServiceClient client;
  final Context context;
  final Handler.Callback callback;

  ClientMessageHandler(ConnectivityService.ServiceClient client, Looper looper, Context context,
      Handler.Callback callback) {
    super(looper);
    this.client = client;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public void handleMessage(Message msg) {
    client.messageCount++;
    callback.handleMessage(msg);
  }
}
