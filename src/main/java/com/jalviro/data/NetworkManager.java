/*
 * Classifies the active network through ConnectivityManager and shows long toasts for network
 * errors. getNowNetworkType needs a connected network and reports WiFi and WiMAX as NET_WIFI, GPRS
 * and EDGE as NET_2G and any other subtype as NET_3G. isNowIn2GNetwork checks only that the active
 * network is mobile, not that it is connected.
 */
package com.jalviro.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.jalviro.R;

public class NetworkManager {

	public static final int NET_NONE = 0;
	public static final int NET_WIFI = 1;
	public static final int NET_2G = 2;
	public static final int NET_3G = 3;
	
	public static boolean isNetworkValid(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network counts as invalid rather than throwing.
		return info==null?false:info.isConnected();
	}
	
	public static int getNowNetworkType(Context context) {
		
		int result = NET_NONE;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info!=null&&info.isConnected())
		{
			int type = info.getType();
			if (type == ConnectivityManager.TYPE_WIFI||
					type == ConnectivityManager.TYPE_WIMAX)
			{
				result = NET_WIFI;
			}
			else{
				// Every connected non-WiFi network lands here, so an unrecognised subtype name is
				// reported as NET_3G.
				String subType = info.getSubtypeName();
				if (subType.equalsIgnoreCase("gprs")||subType.equalsIgnoreCase("edge")) {
					result = NET_2G;
				}
				else{
					result = NET_3G;
				}
			}
		}
		
		return result;
	}
	
	public static boolean isNowIn2GNetwork(Context context) {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info!=null)
		{
			int type = info.getType();
			if (type == ConnectivityManager.TYPE_MOBILE)
			{
				String subType = info.getSubtypeName();
				Log.i("CTALKS", "subtype:"+subType);
				// Subtype names are compared ignoring case, so "GPRS" and "gprs" both count as 2G.
				if (subType.equalsIgnoreCase("gprs")||subType.equalsIgnoreCase("edge"))
					result = true;
				else
					result = false;
			}
		}
		
		return result;
	}
	
	public static void showToastString(Context context,int res) {
		// showNetworkInvalid and showNetworkTimeout pass their fixed string resources through
		// here.
		String string = context.getResources().getString(res);
		if (string!=null) {
			Toast.makeText(context,string, Toast.LENGTH_LONG).show();
		}
	}
	
	public static void showNetworkInvalid(Context context) {
		showToastString(context,R.string.network_invalid);
	}
	
	public static void showNetworkTimeout(Context context) {
		showToastString(context,R.string.network_timeout);
	}

}
