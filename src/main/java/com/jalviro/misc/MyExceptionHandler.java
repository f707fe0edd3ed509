/*
 * Process-wide handler for uncaught exceptions. init stores the context and registers the
 * singleton. A crash then posts a report to the exception server, schedules a relaunch through
 * AlarmManager and kills the process. The report holds the stack trace, Build fields, app version
 * and saved phone value. The crashing thread waits on the volatile flag bReportfinish while a
 * second thread does the post. The last crash time, kept in default shared preferences, stops
 * relaunches during a crash loop. init must run before any crash, since both reporting and
 * throttling read mContext.
 */
package com.jalviro.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.HttpsClient;
import com.jalviro.data.MyInfoManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Date;

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Eagerly created single instance; the constructor is private, so getInstance is the only way
	 * to reach it.
	 */
	private static MyExceptionHandler instance = new MyExceptionHandler();
	private Context mContext;
	
	/**
	 * Written by the sender thread and polled by the crashing thread; volatile so the poll sees
	 * the update without locking.
	 */
	volatile boolean bReportfinish;
	
	private MyExceptionHandler()
	{
	}

	public static MyExceptionHandler getInstance()
	{
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
        // The report goes first, because the wait inside handleException keeps this thread alive
        // until the post ends or fails.
        try {  
        	handleException(thread, ex);
        	
        	if(thread.getName().equals("main"))
	        	Log.e("exception", "main thread exception");
        	else
	        	Log.e("exception", "work thread exception");
        	
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            
            // only restart if the previous crash was more than 10 seconds ago
            long lastcrashtime = pref.getLong("lastcrashtime", 0);
            // Example: a crash 4000 ms after the stored time gives 4000 < 10000, so no relaunch;
            // with the default of 0 the first crash always relaunches.
            if((new Date()).getTime()-lastcrashtime>10*1000)
            {
            	restartMyApp(100);
            }
			// Stored whether or not a relaunch was scheduled, so crashes less than 10 s apart keep
			// moving the window forward; commit writes synchronously, before the kill in finally.
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("lastcrashtime", (new Date()).getTime());
			editor.commit();

        } catch (Exception e) {  
            //ignore
        } finally {
            // the process ends even when reporting or the restart fails
            android.os.Process.killProcess(android.os.Process.myPid());  
            System.exit(1); 
        }  
    }
	
	/**
	 * Replaces any previously set default handler, and uncaughtException never passes the
	 * exception on to it.
	 */
	public void init(Context context)
	{
		mContext = context;
		// set default exception handler
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	/** 
     * restart the app
     * */  
    public void restartMyApp(int afterMiSecond) {  
        Intent intent = new Intent();  
        String packageName = mContext.getPackageName();
        String mainClassName = ".ui.MainActivity";
        
    	// The saved info is loaded here because the choice of activity below depends on it.
    	MyInfoManager.sharedManager().loadInfo(mContext);

    	// MainActivity is relaunched only when the saved info is valid, otherwise HelloActivity.
    	// The name is joined to the package, e.g. "com.jalviro" gives "com.jalviro.ui.MainActivity".
    	if(MyInfoManager.sharedManager().isValid()==false)
    	{
    		mainClassName = ".ui.HelloActivity";
    	}

    	mainClassName = packageName+mainClassName;
        intent.setClassName(packageName, mainClassName);  
        // FLAG_CANCEL_CURRENT replaces any pending intent still registered with request code 0
        // from an earlier crash.
        PendingIntent restartIntent = PendingIntent.getActivity(mContext, 0, intent,  
                PendingIntent.FLAG_CANCEL_CURRENT);  
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);  
        // Fires at wall-clock time now + afterMiSecond, e.g. 100 ms from now when called from
        // uncaughtException; RTC alarms do not wake a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis()+afterMiSecond, restartIntent); 
   }  
    
	private void handleException(Thread thread, final Throwable ex)
	{
		// The flag is reset before the sender starts. The loop below holds the crashing thread
		// until the report has been posted or has failed.
		bReportfinish = false;

		// The post runs on its own thread, not on the crashing thread, which may be the main
		// thread, where Android forbids network calls.
		new Thread(
				new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							String exception;
							String mobileinfo;
							String version;

							exception = getErrorInfo(ex);
							mobileinfo = getMobileInfo();
							version = getVersionInfo();
						
							Log.e("Exception", exception);
						
							StringBuffer post = new StringBuffer();
							// Only the three free-text values are URL-encoded; the phone value is
							// appended as it is.
							post.append("phone=").append(MyInfoManager.sharedManager().phone)
								.append("&exception=").append(URLEncoder.encode(exception))
								.append("&mobileinfo=").append(URLEncoder.encode(mobileinfo))
								.append("&version=").append(URLEncoder.encode(version));

							String data = post.toString();
						
							String url = JalviRoConfig.sharedConfig().getExceptionServer();
						
							HttpsClient client = new HttpsClient();
							client.post(url, data);
						}
						finally
						{
							// set even when the report fails, so the crashing thread goes on
							bReportfinish = true;
						}
					}
				}
				).start();
		
		// wait until the report has been sent
		while(!bReportfinish)
		{
			try {
				// Polls every 100 ms; an interrupt is only printed and the loop goes on, so the
				// wait ends only when the flag is set.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}

	private  String getErrorInfo(Throwable ex)
	{
        Writer writer = new StringWriter();  
        PrintWriter pw = new PrintWriter(writer);
        // Writes the full stack trace, including any causes, into the in-memory writer.
        ex.printStackTrace(pw);
        pw.close();
		
		return writer.toString();
	}
	
	// 获取手机型号
	private String getMobileInfo()
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			// Each field of Build becomes one name=value line; get(null) reads it as a static
			// field.
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field: fields)
			{
				field.setAccessible(true);
				String name = field.getName();
				// A null value or a failed read throws here and ends the loop, but the lines
				// gathered so far are still returned.
				String value = field.get(null).toString();
				sb.append(name + "=" + value);
				sb.append("\n");
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	// 获取软件版本号
	private String getVersionInfo() {
		String versionName;
		try
		{
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// A fixed placeholder string is reported instead when the package lookup fails.
			versionName = "版本号未知";
		}
		
		return versionName;
	}
}
