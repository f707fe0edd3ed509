/*
 * The paid flag is static, so setPaid holds for every bound instance until reset. A registered
 * callback is stored but never called.
 */
package com.alipay.android.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalviro.data.LogManager;

/**
 * Plain stand-in for the Alipay payment service (billing), bound through the action
 * com.alipay.android.app.IAlixPay. No payment is made: every Pay answers unpaid (6001, cancelled),
 * unless a test's own call to setPaid(true) asks for a paid answer.
 */
public class AlixPayService extends Service
{
   private static final String UNPAID = "resultStatus={6001};memo={操作已经取消。};result={}";

   private static boolean paid = false;

   /**
    * Test side only: the next payments answer paid (9000, success="true").
    */
   public static void setPaid(boolean p)
   {
      paid = p;
   }

   private IRemoteServiceCallback callback = null;

   private final IAlixPay.Stub binder = new IAlixPay.Stub()
   {
      public String Pay(String info)
      {
         LogManager.i("PAY", "stand-in alipay service, pay:%s,paid:%b", info, paid);
         if(!paid)
         {
            return UNPAID;
         }
         return "resultStatus={9000};memo={};result={" + info + "&success=\"true\"}";
      }

      public String test()
      {
         return "";
      }

      public void registerCallback(IRemoteServiceCallback cb)
      {
         callback = cb;
      }

      public void unregisterCallback(IRemoteServiceCallback cb)
      {
         if(callback == cb)
         {
            callback = null;
         }
      }
   };

   @Override
   public IBinder onBind(Intent intent)
   {
      return binder;
   }
}
