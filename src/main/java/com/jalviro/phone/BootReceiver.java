/*
 * Starts PhoneService for every broadcast this receiver gets, without checking the intent's
 * action.
 */
package com.jalviro.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intent_phone = new Intent(Intent.ACTION_MAIN); 
		intent_phone.setClass(context, PhoneService.class); 
        context.startService(intent_phone);    
	}

}
