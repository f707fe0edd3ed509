/*
 * Shows and clears the single status-bar notification for unread SMS, and checks whether this
 * app's process is in the foreground. All of it uses the running PhoneService as its Context.
 */
package com.jalviro.data;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalviro.R;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.MainActivity;
import com.jalviro.ui.SmsDetailActivity;

import java.util.List;

public class SmsNotification 
{
	public static boolean smsUISelected = false;
	
	/**
	 * Calls SmsDetailActivity.destroySelf() first, then replaces notification id 10, so at most
	 * one such notification is shown. Tapping it opens MainActivity single-top with need_select_id
	 * set to the SMS content, and auto-cancel then removes it.
	 */
	public static void smsNotify(String tickerText, int number)
	{
		SmsDetailActivity.destroySelf();
		
		NotificationManager mNM = (NotificationManager)PhoneService.getPhoneService().getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(10);  
		
		@SuppressWarnings("deprecation")
		Notification notify = new Notification(
				R.drawable.statusbar_icon, 
				tickerText, 
				System.currentTimeMillis());
		notify.flags = Notification.FLAG_AUTO_CANCEL;
		
		CharSequence contentTitle = PhoneService.getPhoneService().getResources().getString(R.string.new_message);
		// The unread count followed by a fixed Chinese suffix meaning unread messages.
		CharSequence contentText = new StringBuilder(Integer.toString(number)).append("条未读信息").toString();
		
		Intent notificationIntent = new Intent(PhoneService.getPhoneService(), MainActivity.class);
		notificationIntent.putExtra("need_select_id", MainActivity.CONTENT_OF_SMS);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent contentIntent = PendingIntent.getActivity(PhoneService.getPhoneService(), 0, notificationIntent, 0);
		
		notify.setLatestEventInfo(PhoneService.getPhoneService(), contentTitle, contentText, contentIntent);
	
		mNM.notify(10, notify);
	}
	
	public static void cancelNotify()
	{
		// Skipped when PhoneService is not ready, since the manager comes from it.
		if(PhoneService.isReady())
		{
			NotificationManager mNM = (NotificationManager)PhoneService.getPhoneService().getSystemService(Context.NOTIFICATION_SERVICE);
			mNM.cancel(10);  
		}
	}
	
	public static boolean isAppOnForeground()
	{
		// Returns a list of application processes that are running on the
		// device

		ActivityManager activityManager = (ActivityManager) PhoneService
				.getPhoneService().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		// getRunningAppProcesses() may return null, which counts as not in the foreground.
		if (appProcesses == null)
			return false;

		final String packageName = PhoneService.getPhoneService()
				.getPackageName();
		// True only for a process named exactly like the package with foreground importance; any
		// other importance gives false.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
		{
			Log.i("SIP", "parse:" + appProcess.processName);
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			{
				return true;
			}
		}
		return false;
	}

}
