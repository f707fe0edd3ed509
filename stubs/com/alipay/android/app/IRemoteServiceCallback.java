/*
 * This Stub has neither asInterface nor onTransact, which a standard AIDL Stub has.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Plain stand-in for the Alipay payment service's callback interface (AIDL style, in-process Stub
 * only), which the app implements and registers with IAlixPay.
 */
public interface IRemoteServiceCallback extends IInterface
{
   public static abstract class Stub extends Binder implements IRemoteServiceCallback
   {
      private static final String DESCRIPTOR = "com.alipay.android.app.IRemoteServiceCallback";

      public Stub()
      {
         this.attachInterface(this, DESCRIPTOR);
      }

      public IBinder asBinder()
      {
         return this;
      }
   }

   public void startActivity(String packageName, String className, int iCallingPid, Bundle bundle) throws RemoteException;

   public void payEnd(boolean retcode, String retMsg) throws RemoteException;

   public boolean isHideLoadingScreen() throws RemoteException;
}
