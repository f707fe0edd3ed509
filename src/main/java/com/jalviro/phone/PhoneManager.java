/*
 * Keeps the app's single phone session. A background thread first waits for a valid server config,
 * then posts the login request and, on success, connects to the SIP server through CCPCallService.
 * The thread blocks on a shared Event that is signalled by the config callback, the HTTP login
 * response and connectivity broadcasts from PhoneNetListener, so it wakes early when the network
 * returns. Once connected, call events are tracked through the callid field and passed on to
 * registered listeners, and the call-control methods act on that one tracked call.
 * createCallService must run before connect, which starts the whole sequence.
 */
package com.jalviro.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.WELVIZA.phone.CCPCallEvent;
import com.WELVIZA.phone.CCPCallService;
import com.WELVIZA.phone.CameraInfo;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.CallManager;
import com.jalviro.data.DeviceInfo;
import com.jalviro.data.G4PduManager;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.SmsPullManager;
import com.jalviro.data.Statistics;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PhoneManager implements CCPCallEvent, JalviRoConfig.ConfigListener,
		HttpManager.HttpListener {

	/**
	 * Wakes the login thread. Every wait clears the flag on return, so one signal releases at most
	 * one wait, and several signals sent before a wait collapse into one.
	 */
	private static class Event {
		private Object lock;
		// a signal given while no thread waits is kept for the next wait
		private boolean signaled;

		public Event() {
			lock = new Object();
		}

		/**
		 * With sec above 0 it waits at most sec seconds, so 20 gives lock.wait(20000); with zero
		 * or a negative value it waits until signal(). It returns at once if a signal is pending,
		 * and the flag ends up false on every exit, timeouts included.
		 */
		public void wait(int sec) {
			synchronized (lock) {
				try {
					if (!signaled) {
						if (sec > 0) {
							lock.wait(sec * 1000);
						} else {
							lock.wait();
						}
					}
				} catch (Exception e) {
					// Interruption is only logged, and the wait then returns as if it had timed
					// out.
					e.printStackTrace();
				}
				signaled = false;
			}
		}

		public void signal() {
			synchronized (lock) {
				signaled = true;
				lock.notify();
			}
		}
	}

	/**
	 * Receiver for connectivity changes, registered in connect(). It reduces each broadcast to a
	 * coarse network class and acts only when that class changes.
	 */
	public static class PhoneNetListener extends BroadcastReceiver {

		private static final byte NET_NONE = 0;
		private static final byte NET_WIFI = 1;
		private static final byte NET_2G = 3;
		private static final byte NET_3G = 2;

		private byte netStatus;

		public PhoneNetListener() {
			netStatus = NET_NONE;
		}

		/**
		 * Classifies the active connected network. Mobile with subtype GPRS or EDGE gives NET_2G
		 * and any other mobile subtype gives NET_3G. Wi-Fi or WiMAX gives NET_WIFI, and anything
		 * else, including no active network, gives NET_NONE.
		 */
		public byte getPhoneNetStatus(Context context) {

			int networkType = NET_NONE;

			ConnectivityManager cmgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cmgr.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				switch (ni.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					if (ni.getSubtypeName().equalsIgnoreCase("GPRS")
							|| ni.getSubtypeName().equalsIgnoreCase("EDGE")) {
						networkType = NET_2G;
					} else {
						networkType = NET_3G;
					}
					break;
				case ConnectivityManager.TYPE_WIMAX:
				case ConnectivityManager.TYPE_WIFI:
					networkType = NET_WIFI;
					break;
				}
			}
			return (byte) networkType;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			byte type = getPhoneNetStatus(context);
			Log.i("CALL1", "phone net changed:" + type);
			// netStatus starts as NET_NONE, so the first broadcast with any connection fires. A
			// switch such as Wi-Fi to 3G fires again, while repeated broadcasts for the same class
			// are ignored.
			if (type != netStatus) {
				netStatus = type;
				// Losing the network only records NET_NONE; a later reconnect wakes the login
				// thread and triggers an SMS pull.
				if (netStatus != NET_NONE) {
					PhoneManager.sharedManager().phoneNetConnected();
					SmsPullManager.sharedManager().pull();
				}
			}
		}
	}

	/**
	 * Created lazily by sharedManager() and kept for the life of the process.
	 */
	private static PhoneManager manager = null;

	private CCPCallService callService;

	private boolean phoneReady;
	private boolean phoneLogin;
	private int upgradeType = 0;
	private String upgradeMessage = null;
	private String upgradeURL = null;

	private List<CCPCallEvent> listeners;
	/**
	 * Id of the one call in progress, or null. It is set on outgoing and incoming calls and
	 * cleared when a call fails, ends or is transferred, and makeCall refuses to start another
	 * call while it is set.
	 */
	public String callid;
	/**
	 * Shared by the login thread and the callbacks that wake it; the login thread sets it to null
	 * once login is done.
	 */
	private Event event;

	private PhoneNetListener netListener;

	public String loginStatusDesc = null;

	public String subAccount = null;
	public String authenToken = null;

	public String sipId;
	public String sipPwd;
	public String sipServer;
	public int sipPort;

	public int versionCode;
	public String versionName;

	private PhoneManager() {
		listeners = new LinkedList<CCPCallEvent>();
		phoneReady = false;
		phoneLogin = false;
		event = new Event();
	}

	public int getUpgradeType() {
		return upgradeType;
	}

	public String getUpgradeMessage() {
		return upgradeMessage;
	}

	public String getUpgradeURL() {
		return upgradeURL;
	}

	public boolean isPhoneReady() {
		return phoneReady;
	}

	/**
	 * Wakes the login thread only while login has not succeeded. The null check covers the time
	 * after the thread has finished and cleared event.
	 */
	public void phoneNetConnected() {
		if (!phoneLogin) {
			if (event != null) {
				event.signal();
			}
		}
	}

	/**
	 * Runs the config fetch and then login off the caller's thread, since both can block on event
	 * for minutes at a time.
	 */
	private void startToGetServersAndLogin() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				doGetServers();
				doLogin();
				LogManager.i("LOGIN", "PhoneManager ready");
				event = null;
			}
		});
		thread.start();
	}

	private void doGetServers() {
		// Each round polls the network every 20 seconds or until a connectivity signal, requests
		// configs with this object as listener, then waits with no limit for configValid to
		// signal. If the config is still invalid, it waits up to 300 seconds, which a reconnect
		// cuts short, and tries again.
		while (!JalviRoConfig.sharedConfig().isValid()) {
			while (!NetworkManager.isNetworkValid(PhoneService
					.getPhoneService())) {
				LogManager.i("LOGIN",
						"Do Get Server,but net disconnected,waiting net");
				event.wait(20);
			}
			JalviRoConfig.sharedConfig().createConfigs(
					PhoneManager.sharedManager(), 1);
			// The return is decided by isValid() itself, not by the argument that configValid
			// received.
			event.wait(-1);
			if (JalviRoConfig.sharedConfig().isValid()) {
				return;
			}
			event.wait(300);
		}
	}


	/**
	 * Called from onLoginResponse. Setting phoneLogin here both ends the doLogin loop and stops
	 * phoneNetConnected from signalling.
	 */
	public void loginSuccess() {
		LogManager.i("LOGIN", "Login Success,Do connect to sip server");
		Statistics.loginJalviRo(PhoneService.getPhoneService(), 0);
		phoneLogin = true;
		this.doSIPLogin();
	}

	public void setKeepAliveTimeOut(int wifi, int g3) {
		if (callService != null) {
			callService.setKeepAliveTimeout(wifi, g3);
		}
	}

	/**
	 * Uses the SIP values stored by onLoginResponse, so it must run only after they are set and
	 * while callService exists.
	 */
	private void doSIPLogin() {
		CallManager.setCurrentEnergySavingMode();
		this.callService.connectToCCP( sipServer,sipPort, sipId, sipPwd);
	}

	private void doLogin() {
		// Same retry pattern as doGetServers: wait for the network, post the login request, wait
		// without limit for the HTTP reply to signal, and after a failure wait up to 300 seconds
		// before the next attempt.
		while (!phoneLogin) {
			while (!NetworkManager.isNetworkValid(PhoneService
					.getPhoneService())) {
				LogManager.i("LOGIN",
						"Do Login,but network is not valid");
				event.wait(20);
			}
			// Reloads stored user info when no phone number is loaded, whether null or empty.
			if (MyInfoManager.sharedManager().phone == null
					|| MyInfoManager.sharedManager().phone
							.equalsIgnoreCase("")) {
				MyInfoManager.sharedManager().loadInfo(
						PhoneService.getPhoneService());
			}
			LogManager.i("LOGIN", "Do Login with Phone:%s",MyInfoManager.sharedManager().phone);
			
			// If the package lookup throws, versionName and versionCode keep their previous
			// values, which are null and 0 on the first attempt.
			try {
				PackageInfo info = PhoneService
						.getPhoneService()
						.getPackageManager()
						.getPackageInfo(
								PhoneService.getPhoneService()
										.getPackageName(), 0);
				versionName = info.versionName;
				versionCode = info.versionCode;
			} catch (Exception e) {

			}

			HttpValue value = new HttpValue();
			value.put("id", MyInfoManager.sharedManager().phone);
			value.put("ppx", MyInfoManager.sharedManager().password);
			value.put("model", DeviceInfo.deviceModel);
			value.put("cpu", DeviceInfo.cpuModel);
			value.put("android_id", DeviceInfo.androidId);
			value.put("serial", DeviceInfo.serial);
			value.put("versionname", versionName);
			value.put("versioncode", versionCode);
			String url = JalviRoConfig.sharedConfig().getLoginServer();
			// The reply comes back through onHttpResponse on this shared manager, and that path is
			// what later signals event.
			new HttpManager(null, url,
					PhoneManager.sharedManager()).post(value);
			LogManager.i("LOGIN", "Post data to url:%s to login",url);
			event.wait(-1);
			if (phoneLogin) {
				return;
			}
			event.wait(300);
		}
	}

	/**
	 * ret is the transport result and status is the server's. Either being non-zero only wakes
	 * doLogin, which then retries after its 300-second wait. On success the reply fills the
	 * account, upgrade and SIP fields, falling back to the stored SIP credentials and the
	 * configured server and port when a key is absent.
	 */
	private void onLoginResponse(int ret, HttpValue value) {
		LogManager.i("LOGIN", "LoginResponse:%d",ret);
		if (ret != 0) {
			event.signal();
			return;
		}
		int status = value.get("status", -1);
		if (status != 0) {
			event.signal();
			return;
		}
		this.subAccount = value.get("sub_account", "");
		this.authenToken = value.get("authen_token", "");
		this.upgradeType = value.getInt("upgrade_type");
		this.upgradeMessage = value.get("upgrade_message", "");
		this.upgradeURL = value.get("upgrade_url", "");
		LogManager.i("LOGIN","LoginResponse,subAccount:%s,upgradeType:%d,upgradeMessage:%s",subAccount,upgradeType,upgradeMessage);

		sipId = value.get("sipId", MyInfoManager.sharedManager().sip);
		sipPwd = value.get("sipPwd", MyInfoManager.sharedManager().sippwd);
		sipServer = value.get("sipServer",
				JalviRoConfig.sharedConfig().getSipServer());
		sipPort = value.get("sipPort", JalviRoConfig.sharedConfig().getSipPort());

		// Each feature flag is only ever switched on, by a value above 0. Absent or non-positive
		// values leave the current CallManager setting as it is, including a true left from an
		// earlier login.
		int enableVideo = value.get("enableVideo", -1);
		if(enableVideo > 0)
		{
			CallManager.ENABLE_VIDEO_CALL = true;
		}
		int enableSharpKey = value.get("enableSharpKey",-1);
		if(enableSharpKey > 0)
		{
			CallManager.ENABLE_SHARP_KEY = true;
		}
		int enableStarKey = value.get("enableStarKey",-1);
		if(enableStarKey > 0)
		{
			CallManager.ENABLE_STAR_KEY = true;
		}
		LogManager.i("LOGIN","LoginResponse,sipId:%s,sipServer:%s,sipPort:%d,enableVideo:%d,enableDirectSip:%d",sipId,sipServer,sipPort,enableVideo,enableSharpKey);
		
		CallManager.setEnergySavingModeParams(value);
		// Any non-zero value enables sending the caller, and an absent key means 0, which disables
		// it. The service window keys default to 900 and 1200 when missing.
		CallManager.ENABLE_SET_SEND_CALLER = (0!=value.get("enable_set_send_caller", 0));
		CallManager.JALVIRO_SERVICE_BEGIN = value.get("jalviro_service_begin", 900);
		CallManager.JALVIRO_SERVICE_END = value.get("jalviro_service_end", 1200);

		// loginSuccess sets phoneLogin before the signal, so doLogin sees success when it wakes
		// and returns.
		this.loginSuccess();
		event.signal();
	}

	public String getCallStatistics(int type) {
		return this.callService.getCallStatistics(type);
	}

	public String getVersion() {
		return this.callService.getVersion();
	}

	public void createCallService() {
		callService = new CCPCallService(this, PhoneService.getPhoneService());
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized PhoneManager sharedManager() {
		if (manager == null) {
			manager = new PhoneManager();
		}
		return manager;
	}

	public CCPCallService getCallService() {
		return callService;
	}

	/**
	 * Duplicates are rejected by identity, so a listener added twice is still called once per
	 * event.
	 */
	public void addListener(CCPCallEvent listener) {
		for (CCPCallEvent e : listeners) {
			if (e == listener) {
				return;
			}
		}
		listeners.add(listener);
	}

	public void rmvListener(CCPCallEvent listener) {
		listeners.remove(listener);
	}

	@Override
	public void onConnected() {
		// phoneReady follows the SIP connection: true here, and false after onConnectError or
		// disconnect().
		phoneReady = true;
		CallManager.phoneConnected();
		for (CCPCallEvent e : listeners) {
			e.onConnected();
		}
	}

	@Override
	public void onConnectError(int reason) {
		phoneReady = false;
		for (CCPCallEvent e : listeners) {
			e.onConnectError(reason);
		}
	}

	@Override
	public void onIncomingCallReceived(int callType, String callid,
			String caller) {
		// Recording the id lets acceptCall, rejectCall and releaseCall act on this call, and
		// blocks makeCall until the call ends.
		this.callid = callid;
		for (CCPCallEvent e : listeners) {
			e.onIncomingCallReceived(callType, callid, caller);
		}
	}

	@Override
	public void onCallAlerting(String callid) {
		for (CCPCallEvent e : listeners) {
			e.onCallAlerting(callid);
		}
	}

	@Override
	public void onCallAnswered(String callid) {
		for (CCPCallEvent e : listeners) {
			e.onCallAnswered(callid);
		}
	}

	@Override
	public void onMakeCallFailed(String callid, int reason) {
		this.callid = null;
		for (CCPCallEvent e : listeners) {
			e.onMakeCallFailed(callid, reason);
		}
	}

	@Override
	public void onCallPaused(String callid) {
		for (CCPCallEvent e : listeners) {
			e.onCallPaused(callid);
		}
	}

	@Override
	public void onCallPausedByRemote(String callid) {
		for (CCPCallEvent e : listeners) {
			e.onCallPausedByRemote(callid);
		}
	}

	@Override
	public void onCallReleased(String callid) {
		this.callid = null;
		for (CCPCallEvent e : listeners) {
			e.onCallReleased(callid);
		}
	}

	@Override
	public void onCallTransfered(String callid, String destination) {
		this.callid = null;
		for (CCPCallEvent e : listeners) {
			e.onCallTransfered(callid, destination);
		}
	}

	@Override
	public void onDtmfReceived(String callid, char dtmf) {
		for (CCPCallEvent e : listeners) {
			e.onDtmfReceived(callid, dtmf);
		}
	}

	/**
	 * Text messages and their send reports go only to G4PduManager, not to the listeners.
	 */
	@Override
	public void onTextMessageReceived(String sender, String message) {
		G4PduManager.sharedManager().recvMessage(sender, message);
	}

	@Override
	public void onGetCapabilityToken() {
	}

	/**
	 * Attaches the user's own number as user data in slot 2 before dialling. With base64 set and
	 * phone "123", the data is the Base64 of {"phone":"123"}; otherwise it is plain "tel=123" or
	 * "phone=123", depending on CallManager.isSendCaller(). The returned id becomes callid, and
	 * nothing happens while a call is already tracked or before createCallService.
	 */
	public void makeCall(int callType, String called, boolean base64) {
		if (this.callid != null) {
			LogManager.i("JALVIRO_CALL","make call,called=%s,but callid:%s is valid", called,this.callid);
			return;
		}
		if (callService == null) {
			LogManager.i("JALVIRO_CALL", "make call,call service is null");
			return;
		}
		StringBuffer buffer = new StringBuffer();
		String data;
		if (base64) {
			buffer.append("{\"phone\":\"")
					.append(MyInfoManager.sharedManager().phone).append("\"}");
			data = Base64.encodeToString(buffer.toString().getBytes(),
					Base64.DEFAULT);
		} else {
			if(CallManager.isSendCaller())
			{
				buffer.append("tel=").append(MyInfoManager.sharedManager().phone);
			}
			else
			{
				buffer.append("phone=").append(MyInfoManager.sharedManager().phone);
			}
			data = buffer.toString();
		}
		callService.setUserData(2, data);
		this.callid = callService.makeCall(callType, called);
	}

	/**
	 * Reverses the base64 form made by makeCall: decodes slot 2 and reads "phone" from the JSON.
	 * It returns null for empty data and for anything that fails to decode or parse, such as the
	 * plain tel= form.
	 */
	public String getPhoneFromUserData() {
		String userData = callService.getUserData(2);
		String phone = null;
		if (!TextUtils.isEmpty(userData)) {
			try {
				byte[] out = Base64.decode(userData.getBytes(), Base64.DEFAULT);
				String value = new String(out);
				JSONTokener parser = new JSONTokener(value);
				JSONObject obj = (JSONObject) parser.nextValue();
				phone = obj.getString("phone");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return phone;
	}

	/**
	 * index is not used. The single tracked call is rejected, and nothing happens when there is
	 * none; acceptCall and releaseCall follow the same rule.
	 */
	public void rejectCall(int index) {
		if (this.callid != null) {
			callService.rejectCall(this.callid, 0);
		}
	}

	public void releaseCall(int index) {
		if (this.callid != null) {
			callService.releaseCall(this.callid, 0);
		}
	}

	public void acceptCall(int index) {
		if (this.callid != null) {
			callService.acceptCall(this.callid);
		}
	}

	/**
	 * Requires callService, so after disconnect() this and the other pass-through methods throw
	 * NullPointerException.
	 */
	public void setMute(boolean on) {
		callService.setMute(on);
	}

	public void setSpeaker(boolean on) {
		callService.enableLoudsSpeaker(on);
	}

	public void setVideoView(Object remoteView, Object localView) {
		callService.setVideoView(remoteView, localView);
	}

	/**
	 * Needs createCallService first, since callService is used at once. The receiver is registered
	 * before the login thread starts, so reconnects can wake that thread.
	 */
	public void connect() {
		callService.setLoglevel(0);
		netListener = new PhoneNetListener();
		IntentFilter filter = new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE");
		PhoneService.getPhoneService().registerReceiver(netListener, filter);
		startToGetServersAndLogin();
	}

	public int sendTextMessage(String receiver, String message) {
		return callService.sendTextMessage(receiver, message);
	}

	/**
	 * Leaves listeners and event untouched. Because callService is cleared here, a later connect()
	 * needs createCallService again.
	 */
	public void disconnect() {
		if (netListener != null) {
			PhoneService.getPhoneService().unregisterReceiver(netListener);
		}
		if (callService != null) {
			callService.unInitialize();
		}
		netListener = null;
		callService = null;
		phoneLogin = false;
		phoneReady = false;
	}

	@Override
	public void onLogInfo(String message) {
	}

	@Override
	public void onDisconnect() {
		for (CCPCallEvent e : listeners) {
			e.onDisconnect();
		}
	}

	@Override
	public void onCallProceeding(String callid) {
		for (CCPCallEvent e : listeners) {
			e.onCallProceeding(callid);
		}
	}

	@Override
	public void onMessageSendReport(int msgid, int status) {
		G4PduManager.sharedManager().textResponse(msgid, status);
	}

	public int selectCamera(int cameraIndex, int capabilityIndex, int fps,
			int rotate) {
		return this.callService.selectCamera(cameraIndex, capabilityIndex,
				fps, rotate);
	}

	public CameraInfo[] getCameraInfo() {
		return this.callService.getCameraInfo();
	}

	/**
	 * The valid flag is ignored; doGetServers re-checks the config itself after waking.
	 */
	@Override
	public void configValid(boolean valid) {
		event.signal();
	}

	@Override
	public void onHttpResponse(String postId, int ret, HttpValue value) {
		this.onLoginResponse(ret, value);
	}

	@Override
	public void onGeneralEvent(String callid, int error, String eventdata,
			int eventid) {
		for (CCPCallEvent e : listeners) {
			e.onGeneralEvent(callid, error,eventdata, eventid);
		}
	}

}
