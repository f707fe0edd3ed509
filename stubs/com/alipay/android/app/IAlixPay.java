/*
 * asInterface gives null for another process's binder and nothing is dispatched from transactions,
 * unlike a standard AIDL Stub with its Proxy and onTransact.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Plain stand-in for the Alipay payment service's binder interface (AIDL style; the Alipay app is
 * not here). Only the in-process Stub is kept: asInterface returns the service's own Stub, which
 * AlixPayService hands out from onBind.
 */
public interface IAlixPay extends IInterface
{
   public static abstract class Stub extends Binder implements IAlixPay
   {
      private static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

      public Stub()
      {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static IAlixPay asInterface(IBinder obj)
      {
         if(obj == null)
         {
            return null;
         }
         return (IAlixPay)obj.queryLocalInterface(DESCRIPTOR);
      }

      public IBinder asBinder()
      {
         return this;
      }
   }

   public String Pay(String info) throws RemoteException;

   public String test() throws RemoteException;

   public void registerCallback(IRemoteServiceCallback callback) throws RemoteException;

   public void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException;
}
