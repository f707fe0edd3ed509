/*
 * Runs one payment through the payment app's bound IAlixPay service and hands back its raw result
 * string. pay binds on the calling thread, then a worker thread waits on the manager's monitor
 * until onServiceConnected stores the interface and calls notify. The worker then registers a
 * callback that launches the service's requested activities and makes the blocking Pay call.
 * Outcomes from the worker reach the listener through AlipaykHandler on its looper thread, while
 * binding failures are reported directly on the thread that called pay.
 */
package com.alipay.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.jalviro.data.LogManager;

import java.lang.ref.WeakReference;

/**
 * 支付宝接口类
 * @ClassName: AlipayManager
 */
public class AlipayManager
{
   /**
    * These are the status values given to alipayPayOK. Only OK comes with the raw result string;
    * every other status comes with a null result.
    */
   public static final int PAY_SERVICE_OK        = 0;
   public static final int PAY_SERVICE_NOT_READY = 1000;
   public static final int PAY_SERVICE_EXCEPTION = 1001;
   public static final int PAY_SERVICE_NO_CONTEXT = 1002;

   private WeakReference<AlipayListener> listener = null;
   /**
    * Set under the monitor when the service connects and cleared on disconnect; a non-null value
    * is what isServiceReady tests.
    */
   private IAlixPay alixPay       = null;
   private String   payInfo       = null;
   private AlipaykHandler handler = null;
   
   public AlipayManager(AlipayListener listener)
   {
      this.listener = new WeakReference<AlipayListener>(listener);
      this.handler  = new AlipaykHandler(this);
   }
   
   /**
    * Bound to the looper of the thread that constructs the manager. Each message carries the
    * status in arg1 and the result string in obj.
    */
   private static class AlipaykHandler extends Handler
   {
      private WeakReference<AlipayManager> manager = null;
      
      public AlipaykHandler(AlipayManager manager)
      {
         this.manager = new WeakReference<AlipayManager>(manager);
      }
      
      @Override
      public void handleMessage(Message msg)
      {
         AlipayManager manager = this.manager.get();
         if(manager != null)
         {
            manager.payOK(msg.arg1, (String)msg.obj);
         }
      }
      
      public void payOK(int status,String result)
      {
         this.sendMessage(this.obtainMessage(0,status,0,result));
      }
   }
   /**
    * 与支付宝绑定的serviceConnector
    */
   private ServiceConnection alixPayConnection = new ServiceConnection() 
   {

      // Runs on the main thread and wakes the worker waiting in waitServiceReady.
      public void onServiceConnected(ComponentName className, IBinder service) 
      {
         serviceReady(service);
      }

      public void onServiceDisconnected(ComponentName className) 
      {
         // Clears the interface but calls no notify, so a thread already waiting is not woken by a
         // disconnect.
         alixPay = null;
      }
   };
   
   /**
    * 等待，直到支付宝服务绑定完成
    */
   private void waitServiceReady()
   {
      // The readiness check and the wait use the same monitor as serviceReady, so a connect that
      // lands between them is not missed. wait has no timeout, and pay re-checks isServiceReady
      // afterwards, so a spurious wakeup ends as PAY_SERVICE_NOT_READY.
      synchronized(this)
      {
         try
         {
            if(!isServiceReady())
            wait();
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      }
   }
   
   /**
    * 服务绑定完成，通知等待线程服务已准备好
    */
   private void serviceReady(IBinder service)
   {
      synchronized(this)
      {
         alixPay = IAlixPay.Stub.asInterface(service);
         notify();
      }
   }
   
   /**
    * 检查服务是否准备好了
    */
   private boolean isServiceReady()
   {
      return alixPay != null;
   }
   
   /**
    * 绑定支付宝service
    */
   private boolean bindService()
   {
      // With no listener there is no context to bind with, so NO_CONTEXT is reported. It goes
      // straight to the listener getter's result (null), so in practice no callback is made.
      AlipayListener listener = this.listener.get();
      if(listener == null)
      {
         //通知没有context
         payOK(PAY_SERVICE_NO_CONTEXT,null);
         return false;
      }
      
      // Android 5+ binds only explicit service intents: the package serving the action is looked up first.
      Intent intent = new Intent(IAlixPay.class.getName());
      ResolveInfo info = listener.getContext().getPackageManager().resolveService(intent, 0);
      intent.setPackage(info == null ? null : info.serviceInfo.packageName);
      // Binds with the application context so the binding is not tied to an Activity's lifetime;
      // unBindService uses the same context. A false return is reported as PAY_SERVICE_NOT_READY
      // synchronously, on the caller's thread.
      if(!listener.getContext().getApplicationContext().bindService(intent,alixPayConnection,Context.BIND_AUTO_CREATE))
      {
         //没有支付宝服务，不会连接
         payOK(PAY_SERVICE_NOT_READY,null);
         return false;
      }
      return true;
   }
   
   /**
    * 解除支付宝service
    */
   private void unBindService()
   {
      AlipayListener listener = this.listener.get();
      if(listener != null)
      {
         listener.getContext().getApplicationContext().unbindService(alixPayConnection);
      }
   }
   /**
    * 开始付款
    */
   public void pay(String payInfo)
   {
      LogManager.i("PAY", "alipay info:%s",payInfo);
      if(!this.bindService())
      {
         LogManager.i("PAY", "bind alipay service failed");
         return;
      }
      // Set only after the bind succeeds; the worker thread reads it from this field.
      this.payInfo = payInfo;
      
      Thread payThread = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               LogManager.i("PAY", "waiting for service ready");
               waitServiceReady();  //等待绑定支付宝service完成
               if(!isServiceReady())
               {
                  LogManager.i("PAY", "alipay service is not ready");
                  handler.payOK(PAY_SERVICE_NOT_READY,null);
                  return;
               }
               else
               {
                  LogManager.i("PAY", "alipay service is ready");
               }
               
               // The callback is registered before Pay, so activities the service asks to start
               // during the payment reach the listener's context.
               alixPay.registerCallback(serviceCallBack);
               String result = alixPay.Pay(AlipayManager.this.payInfo);
               unBindService();
               LogManager.i("PAY", "alipay result:%s",result);
               payOK(result);
            }
            catch(Exception e)
            {
               e.printStackTrace();
               handler.payOK(PAY_SERVICE_EXCEPTION,null);
            }
         }
      });
      
      payThread.start();
   }
   
   /**
    * Calls the listener on the current thread. The String overload instead goes through the
    * handler with PAY_SERVICE_OK.
    */
   private void payOK(int status,String res)
   {
      AlipayListener listener = this.listener.get();
      if(listener != null)
      {
         listener.alipayPayOK(status,res);
      }
   }
   
   private void payOK(String res)
   {
      handler.payOK(PAY_SERVICE_OK,res);
   }
   
   /**
    * 支付宝系统service回调
    */
   private IRemoteServiceCallback serviceCallBack = new IRemoteServiceCallback.Stub()
   {
      // Ignored; the outcome is taken from Pay's return value instead.
      public void payEnd(boolean retcode, String retMsg) throws RemoteException
      {
      }

      public void startActivity(String packageName, String className,
            int iCallingPid, Bundle bundle) throws RemoteException
      {
         AlipayListener listener = AlipayManager.this.listener.get();
         if(listener != null)
         {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            // A null bundle is replaced so that CallingPid can always be added before the
            // service's activity is started by explicit class name.
            bundle = bundle == null ? new Bundle(): bundle;
            try
            {
               bundle.putInt("CallingPid", iCallingPid);
               intent.putExtras(bundle);
            }
            catch(Exception e)
            {
               e.printStackTrace();
            }
            intent.setClassName(packageName, className);
            listener.getContext().startActivity(intent);
         }
      }

      public boolean isHideLoadingScreen() throws RemoteException
      {
         return false;
      }
   };
   
   /**
    * getContext is dereferenced without a null check, so it must return a live context for as long
    * as a payment is running.
    */
   public interface AlipayListener
   {
      public Context getContext();
      public void    alipayPayOK(int status,String payResult);
   }
}
