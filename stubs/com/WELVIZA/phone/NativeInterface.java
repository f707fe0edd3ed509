/*
 * Each request logs or records its arguments and queues its events on one daemon thread, so the
 * callback gets them in call order. The callback is a method found by reflection with the (int,
 * String, String, int) signature. Events that run before a callback is set are dropped, and an
 * exception thrown in the callback is printed and swallowed. Each incomingCall overwrites
 * user-data slot 2.
 */
package com.WELVIZA.phone;

import android.content.Context;
import android.util.Base64;

import com.jalviro.data.LogManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Plain stand-in for the native VoIP engine (the JNI library is not rebuilt here). It opens no
 * socket: it only plays the engine's part, answering each request with the events the real engine
 * sends, delivered from its own thread through the callback set by setCallBackParams
 * (CCPCallService.eventCallBack). The host side (online, incomingCall, incomingText) plays the
 * other party.
 * It keeps the accounts online on it: this phone's once it connected, and another phone's once a
 * test playing that phone says so (online, or that phone calling or texting this one). A call or
 * text to a SIP account not online fails as the engine's do: the call with make-call-failed (code
 * 5, no answer) after proceeding, the text with send report 4 (remote not logged in). A call to a
 * phone number (0086 and the number, as the app places net calls) goes out through the engine's
 * gateway and is answered. An incoming call comes with the caller's user data (slot 2), as the
 * caller's app sets it for a JalviRo call.
 */
public class NativeInterface
{
	private static final String TAG = "NATIVE";

	private static final int EVENT_MESSAGE = 0;
	private static final int EVENT_CONNECT = 1;
	private static final int EVENT_CALL = 3;
	private static final int EVENT_MESSAGE_REPORT = 7;

	private static final int CALL_STATE_MAKE_CALL_FAILED = 1;
	private static final int CALL_STATE_CALL_INCOMING = 2;
	private static final int CALL_STATE_CALL_ALERTING = 3;
	private static final int CALL_STATE_CALL_ANSWERED = 4;
	private static final int CALL_STATE_CALL_RELEASED = 7;
	private static final int CALL_STATE_CALL_PROCEEDING = 10;

	private static final String CALL_FAILED_NO_ANSWER = "5";
	private static final int MESSAGE_REMOTE_NOT_LOGIN = 4;
	private static final String GATEWAY_PREFIX = "0086";

	private static Object callBackObject;
	private static Method callBackMethod;

	private static int lastId = 0;
	private static String currentCall;
	private static boolean loudSpeaker;
	private static boolean mute;
	private static Map<Integer, String> userData = new HashMap<Integer, String>();
	private static Set<String> online = Collections.synchronizedSet(new HashSet<String>());

	private static final ExecutorService engine = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "NativeInterface");
			thread.setDaemon(true);
			return thread;
		}
	});

	private static void event(final int event, final String id, final String message, final int state)
	{
		engine.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					if (callBackMethod != null)
					{
						callBackMethod.invoke(callBackObject, event, id, message, state);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private static synchronized int nextId()
	{
		return ++lastId;
	}

	/**
	 * Host side: another phone connects to the engine with its SIP account.
	 */
	public static void online(String account)
	{
		online.add(account);
	}

	/**
	 * Host side: the other party (its SIP account and phone number) calls this phone. Returns the
	 * new call id.
	 */
	public static String incomingCall(String caller, String phone)
	{
		online(caller);
		String callid = "call" + nextId();
		currentCall = callid;
		userData.put(2, Base64.encodeToString(("{\"phone\":\"" + phone + "\"}").getBytes(), Base64.DEFAULT));
		event(EVENT_CALL, callid, caller, CALL_STATE_CALL_INCOMING);
		return callid;
	}

	/**
	 * Host side: the other party sends this phone a text.
	 */
	public static void incomingText(String sender, String message)
	{
		online(sender);
		event(EVENT_MESSAGE, sender, message, 0);
	}

	public static void setCallBackParams(Object object, String method, String signature)
	{
		try
		{
			callBackMethod = object.getClass().getMethod(method, int.class, String.class, String.class, int.class);
			callBackObject = object;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setAudioContext(Context context)
	{
	}

	public static int initialize()
	{
		LogManager.i(TAG, "initialize");
		return 0;
	}

	public static int unInitialize()
	{
		LogManager.i(TAG, "unInitialize");
		currentCall = null;
		return 0;
	}

	public static void setLogLevel(int level)
	{
	}

	public static void setNetworkType(int type, boolean online, boolean needReg)
	{
		LogManager.i(TAG, "setNetworkType:%d,online:%b,reg:%b", type, online, needReg);
	}

	public static void setKeepAliveTimeout(int forWifi, int for3G)
	{
	}

	public static void setCapabilityToken(String token)
	{
	}

	public static int setUserName(String name)
	{
		return 0;
	}

	public static int connectToCCP(String addr, int port, String account, String password)
	{
		LogManager.i(TAG, "connectToCCP:%s:%d,account:%s", addr, port, account);
		online(account);
		event(EVENT_CONNECT, null, null, 0);
		return 0;
	}

	public static String makeCall(int callType, String destination)
	{
		String callid = "call" + nextId();
		currentCall = callid;
		LogManager.i(TAG, "makeCall:%s,type:%d,id:%s", destination, callType, callid);
		event(EVENT_CALL, callid, null, CALL_STATE_CALL_PROCEEDING);
		if (!destination.startsWith(GATEWAY_PREFIX) && !online.contains(destination))
		{
			currentCall = null;
			event(EVENT_CALL, callid, CALL_FAILED_NO_ANSWER, CALL_STATE_MAKE_CALL_FAILED);
			return callid;
		}
		event(EVENT_CALL, callid, null, CALL_STATE_CALL_ALERTING);
		event(EVENT_CALL, callid, null, CALL_STATE_CALL_ANSWERED);
		return callid;
	}

	public static int releaseCall(String callid, int reason)
	{
		currentCall = null;
		event(EVENT_CALL, callid, null, CALL_STATE_CALL_RELEASED);
		return 0;
	}

	public static int rejectCall(String callid, int reason)
	{
		currentCall = null;
		event(EVENT_CALL, callid, null, CALL_STATE_CALL_RELEASED);
		return 0;
	}

	public static int acceptCall(String callid)
	{
		event(EVENT_CALL, callid, null, CALL_STATE_CALL_ANSWERED);
		return 0;
	}

	public static int pauseCall(String callid)
	{
		return 0;
	}

	public static int resumeCall(String callid)
	{
		return 0;
	}

	public static int transferCall(String callid, String destination)
	{
		return 0;
	}

	public static int cancelCall(String callid)
	{
		return 0;
	}

	public static int sendDTMF(String callid, char dtmf)
	{
		return 0;
	}

	public static int getCallState(String callid)
	{
		return 0;
	}

	public static String getCurrentCall()
	{
		return currentCall;
	}

	public static int sendTextMessage(String destination, String message)
	{
		int msgid = nextId();
		LogManager.i(TAG, "sendTextMessage:%s,id:%d", destination, msgid);
		event(EVENT_MESSAGE_REPORT, String.valueOf(msgid), null, online.contains(destination) ? 0 : MESSAGE_REMOTE_NOT_LOGIN);
		return msgid;
	}

	public static int setUserData(int type, String data)
	{
		userData.put(type, data);
		return 0;
	}

	public static String getUserData(int type)
	{
		return userData.get(type);
	}

	public static int enableLoudsSpeaker(boolean enable)
	{
		loudSpeaker = enable;
		return 0;
	}

	public static boolean getLoudsSpeakerStatus()
	{
		return loudSpeaker;
	}

	public static int setMute(boolean on)
	{
		mute = on;
		return 0;
	}

	public static boolean getMuteStatus()
	{
		return mute;
	}

	public static int setRing(String path)
	{
		return 0;
	}

	public static int setRingback(String path)
	{
		return 0;
	}

	public static int setVideoView(Object remoteView, Object localView)
	{
		return 0;
	}

	public static int selectCamera(int cameraIndex, int capabilityIndex, int fps, int rotate)
	{
		return 0;
	}

	public static CameraInfo[] getCameraInfo()
	{
		return new CameraInfo[0];
	}

	public static String getCallStatistics(int type)
	{
		return "";
	}

	public static String getVersion()
	{
		return "0.0#stand-in#java#false#-";
	}
}
