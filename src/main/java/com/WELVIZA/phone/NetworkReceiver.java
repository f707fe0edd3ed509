/*
 * Detects the active network's kind and connectivity and reports it to the native engine through
 * NativeInterface.setNetworkType. Both the connectivity broadcast and direct calls go through
 * setupNetworkType, which stores the context in the static mContext and runs AsynNetworkType on a
 * new thread. AsynNetworkType is synchronized on the class, so overlapping threads run one at a
 * time while comparing and updating the static lastLocalIP, which decides the third argument
 * passed to native.
 */
package com.WELVIZA.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.Socket;

public class NetworkReceiver extends BroadcastReceiver {

	final static String TAG="MyNETWORK";
	/**
	 * Network type codes passed to NativeInterface.setNetworkType.
	 */
	private static final int NETWORK_NONE = 0; 
	//WIFI
	private static final int NETWORK_WIFI = 2;
	//GPRS
	private static final int NETWORK_GPRS = 3;
	//3G
	private static final int NETWORK_3G = 4;
		
	/**
	 * Local address seen at the last connected check; it starts empty, so the first successful
	 * lookup counts as a change.
	 */
	private static  String lastLocalIP="";
	
	protected static Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext=context;
		setupNetworkType(context);
	}
	
	public static void setupNetworkType(Context context)
	{
		mContext=context;
		Thread th = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Reads the static mContext, so it uses whichever context was stored last when
					// the thread runs.
					AsynNetworkType(mContext);
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}
			}

			
		});

		th.start();
	
	}
	
	private synchronized static void AsynNetworkType(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        
        // With no active network the report is NETWORK_NONE, offline, no reconnect.
        if(activeNetInfo==null)//offline 
        {	
        	NativeInterface.setNetworkType(NETWORK_NONE, false, false);
        }
        else
        {
        	int nettype=NETWORK_NONE;
        	//is connected
        	boolean isConnect = activeNetInfo.isConnected();
  
        	switch (activeNetInfo.getType())
            {
     
                // Mobile defaults to NETWORK_GPRS and is raised to NETWORK_3G only for one
                // operator code combined with a UMTS, HSPA or HSDPA subtype.
                case ConnectivityManager.TYPE_MOBILE:
                    //mobile network
                	nettype=NETWORK_GPRS;                	
                	if(telephonyManager.getNetworkOperator().equals("46001")  &&
                			(activeNetInfo.getSubtypeName().equalsIgnoreCase("UMTS")
                			|| activeNetInfo.getSubtypeName().equalsIgnoreCase("HSPA")
                			|| activeNetInfo.getSubtypeName().equalsIgnoreCase("HSDPA")))
                	{
                			//3G network
                			nettype=NETWORK_3G;
                	}

                	Log.i(TAG, "subNetwork is:"+activeNetInfo.getSubtypeName()+" NetworkOperator:"+telephonyManager.getNetworkOperator()+",nettype:"+nettype);
                    break;
                
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                	nettype=NETWORK_WIFI;
                	break;
                // Other types keep NETWORK_NONE even when isConnected is true.
                default:
                {
                	//unknown
                	Log.i(TAG,"network info gettype:"+activeNetInfo.getType());
                	break;
                }
            }
        	
	        //ip changed or not
        	boolean ipChanged = false;
        	if (isConnect == true)
        	{	
        		String localIP = getLocalIP();
        		Log.i(TAG, "LastIP is : "+lastLocalIP+" Current IP is :" +localIP);

        		ipChanged = !lastLocalIP.equals(localIP);
        		lastLocalIP = localIP;
        	}
        	else 
        	{	
        		Log.i(TAG, "Network not connected ");
        	}       
        	
        	Log.i(TAG, "Call API to set networktype,nettype:"+nettype+",isConnect:"+isConnect+",reconnect:"+ipChanged);
            NativeInterface.setNetworkType(nettype, isConnect, ipChanged);
         			
        }
        
	}

	
	// local address used when connecting out to a public host
    private static String getLocalIP()
	{
		String localIP="";
		// Connects to a public host on port 80 only to read the socket's local address, in
		// InetAddress.toString's "hostname/address" form; any failure leaves "".
		try (Socket socket = new Socket("www.baidu.com",80))
		{
	        if (socket.getLocalAddress() != null)
	        {
	        	localIP= socket.getLocalAddress().toString();
	        }
	        else 
	        {
	        	Log.i(TAG, "can not get local ip");
			}
        }
		catch (Exception e)
		{
			Log.i(TAG, "get local ip"+e.toString());
			e.printStackTrace();
		}
		return localIP;
	}
	
	/**
	 * Logs only when What is non-null.
	 */
	public static void logInfo(String info,Object What)
    {
    	if(What!=null)
    	{
			Log.i(TAG, info+" : "+What.toString());
		}

    }
	
}
