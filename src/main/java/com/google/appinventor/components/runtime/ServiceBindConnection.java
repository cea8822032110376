/*
 * Serves as the ServiceConnection when binding a service. Once the service is bound, it wraps the
 * binder in a ConnectivityService.ServiceClient together with the context, this connection, the
 * service class and the message callback, and reports that client through onSuccess. onFailure is
 * never called from here, and a disconnect does nothing.
 */
package com.google.appinventor.components.runtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.google.appinventor.components.runtime.util.AsyncCallbackPair;

/** Hands a ServiceClient to the callback pair once the service is bound. */
class ServiceBindConnection implements ServiceConnection {

  final Context context;
  final Class serviceClass;
  final AsyncCallbackPair callbackPair;
  final Handler.Callback callback;

  ServiceBindConnection(Context context, Class serviceClass, AsyncCallbackPair callbackPair,
      Handler.Callback callback) {
    this.context = context;
    this.serviceClass = serviceClass;
    this.callbackPair = callbackPair;
    this.callback = callback;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    callbackPair.onSuccess(new ConnectivityService.ServiceClient(context, binder, this,
        serviceClass, callback));
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
  }
}
