/*
 * Reacts to content changes it is registered for by asking MySmsManager to reload, unless
 * doNotLoad is set, the change is a self change, or under three seconds have passed since
 * lastOperationTime.
 */
package com.jalviro.data;

import android.database.ContentObserver;
import android.os.Handler;

import java.util.Date;

public class SmsObserver extends ContentObserver
{
	private static SmsObserver observer = null;
	public boolean doNotLoad = false;
	public Date lastOperationTime = new Date();
	
	public static SmsObserver sharedSmsObserver()
	{
		if(observer == null)
		{
			// The no-argument Handler binds to the calling thread's Looper, so the first call
			// needs a thread that has one.
			observer = new SmsObserver(new Handler());
		}
		
		return observer;
	}

	public SmsObserver(Handler handler) {
		super(handler);
		this.doNotLoad = false;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		if(!doNotLoad)
		{
			Date nowDate = new Date();
			if(nowDate.getTime() - this.lastOperationTime.getTime() >= 3*1000 && !selfChange)
			{
				MySmsManager.sharedManager().dataChanged();
			}
		}
	}
}
