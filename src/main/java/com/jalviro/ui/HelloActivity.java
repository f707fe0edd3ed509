package com.jalviro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.DeviceInfo;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.Statistics;

/**
 * When application launch,this activity is first launch. 
 *  
 *
 */
public class HelloActivity extends Activity implements JalviRoConfig.ConfigListener {
	
	/**
	 * Request codes let onActivityResult tell the flip-image result apart from the login result.
	 */
	private static final int REQUEST_ACTIVATE = 10;
	private static final int REQUEST_LOGIN = 11;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_hello);
		Statistics.openJalviRo(this);
		//Obtain device information
		DeviceInfo.getDeviceInfo(this);
		//Network is invalid
		if (!NetworkManager.isNetworkValid(this)) {
			// Without a network, show the notice and close after a delay. Configs are requested
			// only when a network is available.
			NetworkManager.showNetworkInvalid(this);
			waitFinish();//close application
		} else {
			LogManager.i("JALVIRO_CONFIG","HelloActivity created,create server configs");
			JalviRoConfig.sharedConfig().createConfigs(this,2);
		}
	}
	
	
	/**
	 * Finishing after 2000 ms keeps the network notice visible before the activity closes.
	 */
	private void waitFinish() {	
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				HelloActivity.this.finish();
			}
		}, 2000);
		
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the flip-image screen, any result other than RESULT_ACTIVATED leads to login. After
		// login, any result other than RESULT_ACTIVATED closes the activity.
		if (requestCode == REQUEST_ACTIVATE) {// flip image activity
			if (resultCode == FlipImageActivity.RESULT_ACTIVATED) {//user complete flip active
				startMainActivity();	
			} else {//go to login
				startLoginActivity();
			}
		} else {//request login
			if (resultCode == FlipImageActivity.RESULT_ACTIVATED) {
				startMainActivity();
			}  else {//user close application
				this.finish();
			}
		}
	}


	private void startLoginActivity() {
		Intent intent = new Intent(this,
				LoginActivity.class);
		startActivityForResult(intent, REQUEST_LOGIN);
	}
	
	/**
	 * Start flip image activity
	 */
	private void startActiveActivity() {
		Intent intent = new Intent(this,
				FlipImageActivity.class);
		startActivityForResult(intent, REQUEST_ACTIVATE);
	}
	
	
	/**
	 * Start main activity
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this,
				MainActivity.class);
		// SINGLE_TOP reuses a MainActivity already on top. Finishing here keeps Back from
		// returning to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		HelloActivity.this.finish();
	}
	
	@Override
	public void configValid(boolean isValid) {
		LogManager.i("JALVIRO_CONFIG","HelloActivity config valid:%s",isValid);
		MyInfoManager.sharedManager().loadInfo(getApplicationContext());
		if (MyInfoManager.sharedManager().isValid()) { // local have user information
			LogManager.i("JALVIRO_CONFIG","Start main activity");
			startMainActivity();
		} else {//no user information
			if (!isValid) {//config is invalid
				NetworkManager.showNetworkInvalid(this);
				waitFinish();//invalid,close application
			} else {//config is valid,start flip image activity
				startActiveActivity();
			}
		}
	}
	
	
	/**
	 * Falls back to "JalviRo" only when the lookup throws, for example when there is no meta-data
	 * bundle. A missing key yields null.
	 */
	public static String getChannel(Context context) {
		String channel = "JalviRo";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return channel;
	}
}
