/*
 * Gathers device identifiers into public static fields. getDeviceInfo(Context) fills all of them,
 * and they stay null until it is called. Each helper catches its own failure and stores a fallback
 * ("Unknown" or "0"), so one failing source does not stop the others.
 */
package com.jalviro.data;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

public class DeviceInfo {
	public static String cpuModel;
	public static String cpuFreq;
	public static String macAddress;
	public static String deviceModel;
	public static String androidId;
	public static String serial;
	
	public static void print() {
	}		
	
	public static void getDeviceInfo(Context context) {
		getCpuInfo();
		getMacAddress(context);
		getDeviceModel();
		getAndroidId(context);
		getAndroidSerial();
	}
	
	/**
	 * Reads only the first two lines of /proc/cpuinfo. For a first line like "Processor : A B",
	 * splitting on whitespace gives [Processor, :, A, B], and words from index 2 are joined as "A
	 * B " with a trailing space.
	 */
	private static void getCpuInfo() {
		try {
			String cpuFile = "/proc/cpuinfo";
			FileReader fr = new FileReader(cpuFile);
			BufferedReader br = new BufferedReader(fr, 8192);
			String[] array = br.readLine().split("\\s+"); 
			StringBuffer buffer = new StringBuffer();
			for (int i = 2; i < array.length; i ++) {
				buffer.append(array[i]).append(' ');
			}
			cpuModel = buffer.toString();
			// The frequency is the third word of the second line. A missing or shorter line
			// throws, and both fields then become "Unknown", even if cpuModel was already set.
			cpuFreq =  br.readLine().split("\\s+")[2];
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			cpuModel = "Unknown";
			cpuFreq =  "Unknown";
		}
		
	}
	
	private static void getMacAddress(Context context) {
		try {
			// A null manager or null connection info throws, and that is caught as "Unknown".
			WifiManager wifiManager= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
			WifiInfo wifiInfo= wifiManager.getConnectionInfo();   
			macAddress = wifiInfo.getMacAddress();
		} catch (Exception e) {
			macAddress = "Unknown";
			e.printStackTrace();
		}		
	}
	
	private static void getDeviceModel() {
		deviceModel = Build.MODEL;
	}
	
	private static void getAndroidId(Context context) { 
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
			androidId = "0";
		}		
	}
	
	private static void getAndroidSerial()
	{
		try
		{
		    // SystemProperties is not public SDK, so it is reached by reflection. Because get is
		    // static, the receiver passed to invoke is ignored, and "unknown" is returned when the
		    // property is absent.
		    Class<?> c = Class.forName("android.os.SystemProperties");
		    Method get = c.getMethod("get", String.class, String.class);

		    serial = (String)(get.invoke(c, "ro.serialno", "unknown" ));
		    return;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached only when the reflective lookup or call throws.
		serial = "0";
	}
}
