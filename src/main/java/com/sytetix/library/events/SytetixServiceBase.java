/*
 * Binds to a fixed service class in the app's own package and exposes the remote AIDL interface as
 * a typed field. connect starts and binds the service. When the binding arrives, the connection
 * callback wraps the binder through the interface's nested Stub class and then notifies the
 * listener. mInterface is the shared state: it is set on connect, cleared on disconnect or when
 * the service drops, and isConnected checks it and pings the binder.
 */
package com.sytetix.library.events;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;

import com.sytetix.library.logging.Logger;

public class SytetixServiceBase<E> {

  private static final String SOURCE = SytetixServiceBase.class.getSimpleName();

  protected Context context;

  /**
   * Null until onServiceConnected succeeds; the cast to E is unchecked, so E must match what
   * asInterface returns.
   */
  protected E mInterface;
  private Class<?> serviceInterface;
  private SytetixServiceListener serviceListener;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceDisconnected(ComponentName name) {
      mInterface = null;
    }

    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Find the generated AIDL Stub class and use it to wrap the binder
      Class<?>[] classes = serviceInterface.getDeclaredClasses();
      // Every nested class whose name ends in "Stub" is tried, and each success overwrites
      // mInterface and fires onConnected again.
      for (int i = 0; i < classes.length; i++) {
        if (classes[i].getName().endsWith("Stub")) {
          try {
            // asInterface is static, hence the null target passed to invoke.
            mInterface =
                (E) classes[i].getMethod("asInterface", new Class[] {IBinder.class}).invoke(null,
                    new Object[] {service});
            SytetixServiceBase.this.onConnected(SytetixServiceBase.this.getClass().getName());
          } catch (Exception e) {
            // A failed wrap is only logged; mInterface keeps its previous value and the listener
            // is not told.
            Logger.exception(SOURCE, e);
          }
        }
      }
    }
  };

  public SytetixServiceBase(Class<?> serviceInterface, Context context,
      final SytetixServiceListener serviceListener) {
    this.serviceInterface = serviceInterface;
    this.context = context;

    this.serviceListener = serviceListener;
  }

  protected E getInterface() {
    return mInterface;
  }

  public boolean connect(Messenger messenger) {
    Logger.debug(SOURCE, "connect()");
    Intent intent = new Intent(serviceInterface.getName());
    intent.setClassName(context.getPackageName(), "com.sytetix.service.SytetixService");
    context.startService(intent);
    // The extra is added after startService has run, so only the bind call carries the Messenger.
    if (messenger != null) {
      intent.putExtra("com.sytetix.library.service.CLIENT_MESSENGER", messenger);
    }
    // Returns bindService's result, which says only whether the bind was requested; mInterface
    // stays null until onServiceConnected runs later.
    return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  public void disconnect() {
    // Unbinding is skipped when the binder is null or no longer answers a ping.
    if (isConnected()) {
      Logger.debug(SOURCE, "disconnect()");
      context.unbindService(serviceConnection);
      mInterface = null;
    }
  }

  public boolean isConnected() {
    boolean isConnected;
    if (mInterface == null) {
      isConnected = false;
    } else {
      IInterface dService = (IInterface) mInterface;
      // pingBinder returns false once the remote process has died, even while mInterface is still
      // set.
      isConnected = dService.asBinder().pingBinder();
    }
    return isConnected;
  }

  protected void onDisconnected() {
  }

  protected void onConnected(final String serviceClassName) {
    Logger.debug(SOURCE, "onConnected() " + serviceClassName);
    serviceListener.handleServiceConnected(serviceClassName);
  }
}
