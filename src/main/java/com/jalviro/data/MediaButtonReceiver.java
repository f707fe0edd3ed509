/*
 * Receives broadcasts, prints a fixed line, and checks whether the intent is a media-button
 * action; neither outcome leads to further work.
 */
package com.jalviro.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("111");
        String intentAction = intent.getAction();
        boolean isMediaButton = Intent.ACTION_MEDIA_BUTTON.equals(intentAction);
        if(isMediaButton){
        	  
        }
	}

}
