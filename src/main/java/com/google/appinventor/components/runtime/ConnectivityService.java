package com.google.appinventor.components.runtime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.appinventor.components.annotations.NativeMethod;
import com.google.appinventor.components.runtime.util.AsyncCallbackPair;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service reached through a Messenger. ServiceClient sends requests and receives replies on
 * its own thread.
 */
public class ConnectivityService extends Service {
   private Messenger messenger;
   private HandlerThread handlerThread;

   public ConnectivityService() {
      Log.i("ConnectivityService", "构造: " + this.hashCode());
   }

   public void onCreate() {
      this.handlerThread = new HandlerThread("ConnectivityService");
      this.handlerThread.start();
      this.messenger = new Messenger(new ServiceMessageHandler(this.handlerThread.getLooper()));
   }

   final native void l(int code);

   final native void l(int code, String first, String second);

   public IBinder onBind(Intent i) {
      Log.i("ConnectivityService", "onBind");
      return this.messenger.getBinder();
   }

   public boolean onUnbind(Intent i) {
      Log.i("ConnectivityService", "onUnbind");
      return super.onUnbind(i);
   }

   public void onRebind(Intent intent) {
      Log.i("ConnectivityService", "onRebind");
      super.onRebind(intent);
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      Log.i("ConnectivityService", "onStartCommand");
      // The system does not recreate the service after killing it for this start.
      return START_NOT_STICKY;
   }

   public static void connect(Context context, Class serviceClass, AsyncCallbackPair callbackPair, Handler.Callback callback) {
      if (!context.bindService(new Intent(context, serviceClass), new ServiceBindConnection(context, serviceClass, callbackPair, callback), Context.BIND_AUTO_CREATE)) {
         callbackPair.onFailure("无法绑定服务：" + serviceClass.getName());
      }
   }

   public static void disconnect(Context context, ServiceClient client) {
      context.unbindService(client.connection);
      client.clientThread.quitSafely();
      client.serviceMessenger = null;
   }

   public interface Server {
      void stop();
   }

   static class ServiceClient {
      int messageCount = 0;
      ServiceConnection connection;
      HandlerThread clientThread;
      Messenger replyMessenger;
      Messenger serviceMessenger;
      private int nextRequestId = 1;
      private Class serviceClass;
      ConcurrentHashMap pendingCallbacks = new ConcurrentHashMap();

      @NativeMethod
      ServiceClient(Context context, IBinder binder, ServiceConnection connection, Class serviceClass, Handler.Callback callback) {
         this.connection = connection;
         this.serviceClass = serviceClass;
         this.serviceMessenger = new Messenger(binder);
         this.clientThread = new HandlerThread("ClientMessengerHandlerThread");
         this.clientThread.start();
         this.replyMessenger = new Messenger(new ClientMessageHandler(this, this.clientThread.getLooper(), context, callback));
         Message msg = Message.obtain();
         msg.what = -1;
         msg.obj = serviceClass;
         msg.replyTo = this.replyMessenger;

         try {
            this.serviceMessenger.send(msg);
         } catch (RemoteException e) {
            throw new RuntimeException(e);
         }
      }

      public void sendPing() throws RemoteException {
         this.sendMessage(-3, this.messageCount);
      }

      public void sendMessage(int code, Object object) throws RemoteException {
         // Throws IllegalStateException when no service messenger is set.
         if (this.serviceMessenger == null) {
            throw new IllegalStateException();
         } else {
            Message msg = Message.obtain();
            msg.what = code;
            msg.obj = object;
            msg.replyTo = this.replyMessenger;
            this.serviceMessenger.send(msg);
         }
      }

      public void sendStrings(String first, String second) throws RemoteException {
         // Uses the same code -3 as sendPing, with the current messageCount placed before the two
         // strings.
         this.sendMessage(-3, new Object[]{this.messageCount, first, second});
      }
   }
}
