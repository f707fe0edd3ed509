/*
 * Installs the payment app from an APK bundled in the assets, and replaces that APK with a newer
 * one when a server version check asks for it. installApk builds a fixed path in the app's cache
 * directory and copies the asset there on the calling thread. It then starts a worker thread that
 * reads the copied archive's version, posts it to the check endpoint, and either downloads the URL
 * it gets back or goes straight to the install prompt. Every progress report and the prompt reach
 * the listener through ApkHandler, so listener callbacks run on the handler's looper thread and
 * never on the worker. installAlipayApk, which launches the system installer, is not called by
 * this flow; installConfirm only tells the listener that the file at the temp path is ready.
 */
package com.alipay.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.jalviro.data.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载并安装alipay  
 * @ClassName: AliApkManager
 */
public class AliApkManager
{
   /**
    * 下载状态
    */
   public static final int APK_STATUS_BEGIN = 0;
   /**
    * Sent as the status argument of the listener callbacks: BEGIN once before work starts, DOING
    * once per downloaded chunk (download only), and END once afterwards, whether the step
    * succeeded or failed.
    */
   public static final int APK_STATUS_DOING = 1;
   public static final int APK_STATUS_END   = 2;
   /**
    * alipay 安装状态
    */
   public static final int ALIPAY_READY     = 0;
   /**
    * Returned by checkAlipayStatus; UNKNOWN is returned only when the weakly held context has
    * already been collected.
    */
   public static final int ALIPAY_UNINSTALL = 1;
   public static final int ALIPAY_UNKNOWN   = 2;
   
   /**
    * apk文件名字
    */
   private static final String APK_IN_ASSET_NAME  = "alipay_plugin_20120428msp.apk";
   /**
    * The asset copy and the download both end up at this one cache path, so a successful download
    * replaces the copied asset.
    */
   private static final String TEMP_APK_NAME      = "alipay_jalviro_temp.apk";
   private static final String ALIPAY_PACKAGE_NAME  = "com.alipay.android.app";
   
   /**
    * 检查alipay版本
    * 地址：https://msp.alipay.com/x.htm，设置jalviro.alipay.check可改指本机
    */
   private static final String CHECK_APK_URL  = System.getProperty("jalviro.alipay.check", "https://msp.alipay.com/x.htm");
   /**
    * Keys for the JSON request built in getApkDownURL, shaped as
    * {"action":"update","data":{"platform":"android","version":...,"partner":...}}.
    */
   private static final String CHECK_ACTION   = "action";
   private static final String CHECK_PLATFORM = "platform";
   private static final String CHECK_DATA     = "data";
   private static final String VERSION        = "version";
   private static final String PARTNER        = "partner";
   private static final String ACTION_UPDATE  = "update";
   
   /**
    * 下载alipay apk 超时时间
    */
   private static final int DOWN_APK_CONN_TIME = 30 * 1000;
   /**
    * Both values are in milliseconds (30 * 1000 = 30 seconds) and apply to both the version check
    * and the download: one is the connect limit, the other the limit for each blocking read.
    */
   private static final int DOWN_APK_READ_TIME = 30 * 1000;
   
   /**
    * Held weakly so that a running worker thread does not keep the caller alive; every step
    * re-reads the reference and stops quietly when it is gone.
    */
   private WeakReference<Context>       context  = null;
   private WeakReference<AliApkListener> listener = null;
   /**
    * Null until installApk runs, so before that call isTempApkExists is false and installAlipayApk
    * does nothing.
    */
   private String tempApkPath = null;
   private ApkHandler  handler = null;
   
   public AliApkManager(AliApkListener listener,Context context)
   {
      this.context = new WeakReference<Context>(context);
      this.listener = new WeakReference<AliApkListener>(listener);
      // Handler's no-argument constructor binds to the looper of the current thread, so the
      // manager must be constructed on a thread that has a looper, such as the main thread.
      this.handler = new ApkHandler(this);
   }
   
   /**
    * Static, with only a weak reference back to the manager, so messages still queued do not keep
    * the manager alive.
    */
   private static class ApkHandler extends Handler   //转到主线程中回调
   {
      private static final int APK_CHECKING    = 0;
      private static final int APK_DOWNLOADING = 1;
      private static final int APK_INSTALL     = 2;
      
      private WeakReference<AliApkManager> manager = null;
      
      public ApkHandler(AliApkManager apkManager)
      {
         this.manager = new WeakReference<AliApkManager>(apkManager);
      }
      
      @Override
      public void handleMessage(Message msg)
      {
         // The manager has been collected; the message is dropped and the listener is not called.
         AliApkManager apkManager = manager.get();
         if(apkManager == null)
         {
            return;
         }

         switch(msg.what)
         {
            case APK_CHECKING:
               // checkVersion puts the status into both arg1 and arg2; only arg1 is read.
               apkManager.checkingVersion(msg.arg1);
               break;
            case APK_DOWNLOADING:
               apkManager.downloading(msg.arg1,msg.arg2);
               break;
            case APK_INSTALL:
               apkManager.installing();
               break;
         }
      }
      
      /**
       * Called from the worker thread; sendMessage queues the message for the handler's looper
       * instead of calling the listener directly.
       */
      public void checkVersion(int status)
      {
         this.sendMessage(this.obtainMessage(APK_CHECKING,status,status));
      }
      
      public void downloading(int status,int len)
      {
         this.sendMessage(this.obtainMessage(APK_DOWNLOADING,status,len));
      }
      
      public void install()
      {
         this.sendMessage(this.obtainMessage(APK_INSTALL));
      }
   }
   
   /**
    * 提示用户检查版本状态
    */
   private void checkingVersion(int status)
   {
      AliApkListener listener = this.listener.get();
      if(listener == null)
      {
         return;
      }
      
      listener.checkingVersion(status);
   }
   
   /**
    * 提示用户下载程度
    */
   private void downloading(int status,int len)
   {
      AliApkListener listener = this.listener.get();
      if(listener == null)
      {
         return;
      }
      
      listener.downloading(status,len);
   }
   
   /**
    * 执行安装
    */
   private void installing()
   {
      AliApkListener listener = this.listener.get();
      if(listener == null)
      {
         return;
      }
      
      listener.installConfirm();
   }
   
   /**
    * 外部调用执行安装alipay
    */
   public void installApk()
   {
      this.retrieveApk();
   }
   
   /**
    * 检查alipay是否已安装
    */
   public int checkAlipayStatus()
   {
      Context context = this.context.get();
      if(context != null)
      {
         PackageManager pManager = context.getPackageManager();
         // Does a linear scan of all installed packages, with a case-insensitive match on the
         // package name; flags 0 requests no extra package detail.
         List<PackageInfo> packageList = pManager.getInstalledPackages(0);
         int size = packageList.size();
         for(int i = 0;i < size;i++)
         {
            PackageInfo pInfo = packageList.get(i);
            if(pInfo.packageName.equalsIgnoreCase(ALIPAY_PACKAGE_NAME))
            {
               LogManager.i("PAY", "check alipay status is ready");
               return ALIPAY_READY;
            }
         }
         
         LogManager.i("PAY", "check alipay status is not ready");
         return ALIPAY_UNINSTALL;
      }
      LogManager.i("PAY", "check alipay status,but context is null");
      return ALIPAY_UNKNOWN;
   }

   
   /**
    * 把apk文件提取到临时文件夹
    */
   private void retrieveApk()
   {
      // Recomputed on every call. It is null only when the context has been collected, and in that
      // case nothing is copied or downloaded.
      tempApkPath = this.createTempApkPath();
      if(tempApkPath == null)
      {
         LogManager.i("PAY", "retrieve apk,but temp path is null");
         return;
      }
      else
      {
         LogManager.i("PAY", "retrieve apk,temp path is:%s",tempApkPath);
      }
      
      // The order matters: the copy finishes on the calling thread before the worker starts,
      // because the worker's getTempApkVersion reads the version from the copied file.
      this.retrieveApkFromAsset();   //拷贝
      this.retrieveApkFromNet();
   }
   
   private boolean isTempApkExists()
   {
      if(tempApkPath == null)
      {
         return false;
      }
      File file = new File(tempApkPath);
      return file.exists();
   }
   
   /**
    * 从应用内部文件中复制alipay安装文件
    */
   private void retrieveApkFromAsset()
   {
      //从assets中把alipay apk文件复制出来
      try
      {
         Context context = this.context.get();
         if(context != null)
         {
            InputStream is = context.getAssets().open(APK_IN_ASSET_NAME);
            File  file = new File(tempApkPath);
            // createNewFile does nothing if the file already exists; opening FileOutputStream
            // truncates it, so an older temp APK is overwritten.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int len;
            while((len = is.read(temp)) > 0)
            {
               fos.write(temp,0,len);
            }
            fos.close();
            is.close();
            LogManager.i("PAY", "retrieve apk from asset ok");
         }
         else
         {
            LogManager.i("PAY", "retrieve apk from asset,but context is null");
         }
      }
      catch(IOException e)
      {
         // Only logged. The network step still runs, and with no file there it sends a null local
         // version.
         LogManager.e("PAY", "retrieve apk from asset exception:%s",e.getMessage());
         e.printStackTrace();
      }
   }
   
   /**
    * 从网络下载alipay安装apk
    * 检查本地的apk版本，如果不是最新的，进行下载
    */
   private void retrieveApkFromNet()
   {
      Thread checkThread = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            // Null when the temp file is missing or cannot be parsed as an archive. org.json's put
            // with a null value leaves the key out, so the request then carries no version.
            String localVersion = getTempApkVersion();
            LogManager.i("PAY", "retrieve apk from net,local version:%s",localVersion);
            String downURL = getApkDownURL(localVersion);
            // A null URL covers both "no update needed" and every failure of the check, so the
            // flow always ends in the install prompt.
            if(downURL != null)  //需要更新版本
            {
               downloadApk(downURL);
            }
            else
            {
               //安装本地
               handler.install();
            }
         }
      });
      checkThread.start();
   }
   
   /**
    * 创建临时apk的文件路径
    */
   private String createTempApkPath()
   {
      String tempAPKPath = null;
      Context context = this.context.get();
      if(context != null)
      {
         File cacheDir = context.getCacheDir();
         StringBuffer strBuff = new StringBuffer();
         strBuff.append(cacheDir.getAbsolutePath());
         strBuff.append('/');
         strBuff.append(TEMP_APK_NAME);
         tempAPKPath = strBuff.toString();
      }
      return tempAPKPath;
   }
   
   /**
    * 下载alipay.apk文件
    */
   private boolean downloadApk(String url)
   {
      // Counts bytes written so far. It is reported as arg2 and also sent with END when the
      // download fails partway.
      int curFileSize = 0;
      try
      {
         LogManager.i("PAY", "downloading apk from %s,local path:%s",url,tempApkPath);
         handler.downloading(APK_STATUS_BEGIN,curFileSize);
         
         // Non-null only on a mobile network with a system default proxy host; otherwise the
         // connection is direct.
         Proxy proxy = this.detectProxy();
         URL downURL = new URL(url);
         HttpURLConnection conn = null;
         if(proxy != null)
         {
            conn = (HttpURLConnection)downURL.openConnection(proxy);
         }
         else
         {
            conn = (HttpURLConnection)downURL.openConnection();
         }
         //设置下载的超时时间
         conn.setConnectTimeout(DOWN_APK_CONN_TIME);
         conn.setReadTimeout(DOWN_APK_READ_TIME);
         conn.setDoInput(true);
         conn.connect();
         
         InputStream is = conn.getInputStream();
         // Writes to a ".part" file next to the temp APK and renames it only after the stream
         // ends. A failed download therefore leaves the asset copy at tempApkPath for the fallback
         // install.
         File  file = new File(tempApkPath + ".part");   //下载完整后才替换本地apk
         file.createNewFile();
         FileOutputStream fos = new FileOutputStream(file);
         byte[] temp = new byte[1024];
         int len;
         while((len = is.read(temp)) > 0)
         {
            fos.write(temp,0,len);
            curFileSize += len;    //计算当前下载文件大小
            // Sends one message per chunk of up to 1024 bytes. For example, a 2 MiB file produces
            // at least 2048 DOING messages with growing totals.
            handler.downloading(APK_STATUS_DOING,curFileSize);
         }
         fos.close();
         is.close();
         file.renameTo(new File(tempApkPath));
         handler.downloading(APK_STATUS_END, curFileSize);
         LogManager.i("PAY", "downloading apk from %s success",url);
         // The install prompt follows END, so the listener sees the final size first.
         handler.install();
         return true;
      }
      catch(IOException e)
      {
         e.printStackTrace();
         // On an IO failure, END is reported with the bytes received so far. install is still
         // requested, so whatever file sits at tempApkPath (normally the asset copy) is offered.
         handler.downloading(APK_STATUS_END, curFileSize);
         //下载失败，安装本地
         handler.install();
      }
      return false;
   }
   
   private Proxy detectProxy()
   {
      Context context = this.context.get();
      if(context != null)
      {
         ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
         // Only an available mobile connection uses the system proxy settings. A null host means
         // no proxy is configured, so the connection is direct.
         if ((activeNetInfo != null) && activeNetInfo.isAvailable() && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
         {
            String proxyHost = android.net.Proxy.getDefaultHost();
            int port = android.net.Proxy.getDefaultPort();
            
            if(proxyHost == null)
            {
               return null;
            }
            
            InetSocketAddress sa = new InetSocketAddress(proxyHost, port);
            return new Proxy(Proxy.Type.HTTP, sa);
         }
      }
      
      return null;
   }
   
   /**
    * 赋予安装包可执行权限，对应linux命令chmod
    * @param permission 可执行权限组合
    * @param path 文件路径
    */
   public static void chmod(String permission, String path) 
   {
      try 
      {
         // The permission argument is an octal mode string, for example "644" for owner read/write
         // and read-only for everyone else.
         String command = "chmod " + permission + " " + path;
         Runtime runtime = Runtime.getRuntime();
         runtime.exec(command);
      } 
      catch (IOException e) 
      {
         e.printStackTrace();
      }
   }
   
   /**
    * 安装apk支付宝资源
    */
   public void installAlipayApk()
   {
      // Requires installApk to have run first, so that tempApkPath is set and the file exists.
      if(!this.isTempApkExists())
      {
         LogManager.i("PAY", "install aplipay apk,but apk not exists");
         return;
      }
      Context context = this.context.get();
      if(context == null)
      {
         LogManager.i("PAY", "install aplipay apk,but context is null");
         return;
      }
      LogManager.i("PAY", "install aplipay apk path:%s",tempApkPath);
      this.chmod("644",tempApkPath);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // NEW_TASK is needed because the weakly held context may not be an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setDataAndType(Uri.parse("file://" + tempApkPath), "application/vnd.android.package-archive");
      context.startActivity(intent);
   }
   
   /**
    * 获取临时apk文件版本号
    */
   private String getTempApkVersion()
   {
      String versionName = null;
      if(isTempApkExists())
      {
         Context context = this.context.get();
         if(context != null)
         {
            PackageManager pManager = context.getPackageManager();
            // getPackageArchiveInfo parses the archive on disk and returns null when the file is
            // not a complete, valid package.
            PackageInfo info = pManager.getPackageArchiveInfo(tempApkPath,PackageManager.GET_META_DATA);
            if(info != null)   //文件不完整时读不出版本
            {
               versionName = info.versionName;
            }
         }
      }
      return versionName;
   }
   
   /**
    * 发送版本号，检查alipay
    */
   private String checkApkVersion(String sendData)
   {
      HttpURLConnection httpConnect = null;
      
      try
      {
         // The JSON goes out as one form field, so the body is requestData= followed by the UTF-8
         // URL-encoded JSON text.
         ArrayList<BasicNameValuePair> dataList = new ArrayList<BasicNameValuePair>(); 
         BasicNameValuePair param = new BasicNameValuePair("requestData",sendData);
         dataList.add(param);
         
         UrlEncodedFormEntity entity = new UrlEncodedFormEntity(dataList,"utf-8");
         
         URL checkURL = new URL(CHECK_APK_URL);
         Proxy proxy = this.detectProxy();
         
         if(proxy != null)
         {
            httpConnect = (HttpURLConnection)checkURL.openConnection(proxy);
         }
         else
         {
            httpConnect = (HttpURLConnection)checkURL.openConnection();
         }
         httpConnect.setConnectTimeout(DOWN_APK_CONN_TIME);
         httpConnect.setReadTimeout(DOWN_APK_READ_TIME);
         httpConnect.setDoOutput(true);
         httpConnect.addRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
         httpConnect.connect();
         
         OutputStream os = httpConnect.getOutputStream();
         entity.writeTo(os);
         os.flush();
         LogManager.i("PAY", "data %s send to url:%s",sendData,CHECK_APK_URL);
         
         InputStream  is = httpConnect.getInputStream();
         BufferedReader reader = new BufferedReader(new InputStreamReader(is));
         StringBuilder sb = new StringBuilder();
         String line = null;
         // readLine drops line breaks, so a multi-line response is joined into one string before
         // it is parsed as JSON.
         while((line = reader.readLine()) != null)
         {
            sb.append(line);
         }
         
         String recvData = sb.toString();
         LogManager.i("PAY", "check version result:%s",recvData);
         return recvData;
      }
      catch(Exception e)
      {
         // Any failure (connect, timeout, IO) returns null, which getApkDownURL treats as "no
         // update".
         LogManager.i("PAY", "check version exception:%s",e.getMessage());
         e.printStackTrace();
      }
      finally
      {
         httpConnect.disconnect();
      }
      
      return null;
   }
   
   /**
    * 发送版本号到网络，检测是否需要下载
    * 如果不需要下载，返回空
    * 如果需要下载，返回下载的url
    */
   private String getApkDownURL(String localVersion)
   {
      // BEGIN and END bracket the check. END is always sent, because a JSONException is caught
      // before it.
      handler.checkVersion(APK_STATUS_BEGIN);
      String downURL = null;
      try
      {
         JSONObject checkReq = new JSONObject();
         checkReq.put(CHECK_ACTION,ACTION_UPDATE);
         JSONObject data = new JSONObject();
         data.put(CHECK_PLATFORM,"android");
         data.put(VERSION,localVersion);
         data.put(PARTNER,"");
         checkReq.put(CHECK_DATA, data);
         
         String checkStr = checkReq.toString();
         LogManager.i("PAY", "check alipay version,send:%s",checkStr);
         String recv = this.checkApkVersion(checkStr);
         if(recv != null)
         {
            JSONObject checkRes = new JSONObject(recv);
            // getString throws JSONException when needUpdate or updateUrl is absent, and new
            // JSONObject throws on a response that is not JSON. Both are caught, and downURL stays
            // null. Only "true", in any letter case, triggers a download.
            String needUpdate = checkRes.getString("needUpdate");
            if(needUpdate.equalsIgnoreCase("true"))
            {
               downURL = checkRes.getString("updateUrl");
               LogManager.i("PAY", "check update url:%s",downURL);
            }
         }
      }
      catch(JSONException e)
      {
         e.printStackTrace();
      }
      handler.checkVersion(APK_STATUS_END);
      return downURL;
   }

   /**
    * All three callbacks run on the ApkHandler's looper thread. The downloading len parameter
    * receives the int byte count widened to long.
    */
   public interface AliApkListener
   {
      public void checkingVersion(int status);
      public void downloading(int status,long len);
      public void installConfirm();
   }
}
