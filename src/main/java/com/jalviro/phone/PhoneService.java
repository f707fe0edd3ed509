/*
 * Android service that hosts the phone session. On create it publishes itself, initialises the
 * data managers, builds the call service and starts PhoneManager's connect sequence; on destroy it
 * undoes these steps and ends the process. As a PhoneManager listener, it turns an incoming call
 * into a woken screen, a disabled keyguard and a CallActivity, then restores both locks when the
 * call is released.
 */
package com.jalviro.phone;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalviro.data.DBAccess;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyAudioManager;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.data.PhoneStateManager;
import com.jalviro.data.SmsPullManager;
import com.jalviro.data.UserLocationManager;
import com.jalviro.data.ValueSelectManager;
import com.jalviro.ui.CallActivity;
import com.jalviro.ui.G4WebView;

import java.lang.ref.WeakReference;
import java.util.List;

public class PhoneService extends CallEventService {

	public static final byte CALL_OUT = 1;
	public static final byte CALL_IN = 2;
	public static final byte IN_CALL = 3;

	private static boolean ready = false;
	/**
	 * Held weakly, so getPhoneService yields null before onCreate, after onDestroy, or once the
	 * service has been collected.
	 */
	private static WeakReference<PhoneService> phoneService = null;
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;

	public static boolean isReady() {
		return ready;
	}

	public static PhoneService getPhoneService() {
		return phoneService == null ? null : phoneService.get();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first because the managers below, including createCallService and connect, reach the
		// context through getPhoneService().
		phoneService = new WeakReference<PhoneService>(this);

		DBAccess.context = this;

		Log.i("MMM", "Service creating");

		PhoneStateManager.register();

		UserLocationManager.sharedManager().initialize();
		MyAudioManager.sharedManager().initialize();

		PhoneManager.sharedManager().createCallService();
		PhoneManager.sharedManager().addListener(this);

		SmsPullManager.sharedManager().start();
		MyInfoManager.sharedManager().loadInfo(this);
		// ready becomes true only after stored user info is loaded, and before connect starts the
		// login thread that reads that info.
		ready = true;

		ValueSelectManager.init();

		// createCallService and the listener registration above must come before this call, since
		// connect uses callService at once.
		PhoneManager.sharedManager().connect();

		G4WebView.clearCache(this);

		Log.i("MMM", "Service created");
	}

	@Override
	public void onDestroy() {

		LogManager.i("JALVIRO_CONFIG", "Phone Service destroy");

		UserLocationManager.sharedManager().clear();

		PhoneManager.sharedManager().rmvListener(this);

		PhoneManager.sharedManager().disconnect();
		
		PhoneContactManager.sharedManager().stopSipNumberRefresher();

		PhoneStateManager.unregister();

		SmsPullManager.sharedManager().stop();

		if (wakeLock != null) {
			wakeLock.release();
		}
		ready = false;

		phoneService = null;

		LogManager.i("JALVIRO_CONFIG", "Phone Service destroy ok");
		// Killing its own process ends the service here, so static state such as the PhoneManager
		// singleton and its flags starts fresh on the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onDestroy();

	}

	@Override
	public void onConnected() {
		System.out.println("phone service connected");
	}

	@Override
	public void onConnectError(int reason) {
		System.out.println("phone service connected error");
	}

	@Override
	public void onIncomingCallReceived(int callType, String callid,
			String caller) {

		// The wake lock and keyguard lock are created once and held until onCallReleased, so a
		// repeat incoming event does not acquire a second wake lock.
		if (wakeLock == null) {
			System.out.println("wake");
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm
					.newWakeLock(
							PowerManager.ACQUIRE_CAUSES_WAKEUP
									| PowerManager.SCREEN_DIM_WAKE_LOCK,
							"IncomingCall");
			wakeLock.acquire();
		}

		if (keyguardLock == null) {
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock("");
		}

		keyguardLock.disableKeyguard();
		Intent i = new Intent().setClass(PhoneService.this,
				CallActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("state", CALL_IN);
		i.putExtra("media", callType);
		// Prefers the number carried in base64 user data, falling back to the SIP caller id when
		// none can be decoded.
		String phoneNumber = PhoneManager.sharedManager().getPhoneFromUserData();
		PhoneDataManager.sharedManager().callNumber = phoneNumber != null ? phoneNumber : caller;
		startActivity(i);

	}

	@Override
	public void onCallReleased(String callid) {
		if (wakeLock != null) {
			System.out.println("release lock");
			wakeLock.release();
			wakeLock = null;
		}
		// the lock screen comes back once the call ends
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}

	public boolean isTopActivity() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the foreground task, so the result is true only when
		// that task's top activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> appInfos = activityManager.getRunningTasks(1);
		if (appInfos.size() > 0) {
			System.out.println("*********************curr packageName:"
					+ appInfos.get(0).topActivity.getPackageName());
			if (this.getPackageName().equals(
					appInfos.get(0).topActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}


	/*
	 * 获取系统电话号码
	 */
	public String getLocalNumber() {
		String localPhoneNum = null;
		// Returns null when the service is not ready or the lookup throws; getLine1Number itself
		// may also give null.
		if (PhoneService.isReady()) {
			try {
				TelephonyManager tMgr = (TelephonyManager) PhoneService
						.getPhoneService().getSystemService(TELEPHONY_SERVICE);
				localPhoneNum = tMgr.getLine1Number();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return localPhoneNum;
	}
}
