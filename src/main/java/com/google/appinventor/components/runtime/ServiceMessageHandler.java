package com.google.appinventor.components.runtime;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/** The service's side: keeps the client's messenger on -1 and answers each other message. */
class ServiceMessageHandler extends Handler {

  Messenger client;

  ServiceMessageHandler(Looper looper) {
    super(looper);
  }

  @Override
  public void handleMessage(Message msg) {
    // -1 is the registration message: its replyTo is kept in client, and it gets no answer.
    if (msg.what == -1) {
      client = msg.replyTo;
      return;
    }
    // The answer echoes the request's what and obj back to that request's own replyTo; a failed
    // send is logged and dropped.
    Message reply = Message.obtain(null, msg.what, msg.obj);
    try {
      msg.replyTo.send(reply);
    } catch (RemoteException e) {
      Log.w("ConnectivityService", "应答失败", e);
    }
  }
}
