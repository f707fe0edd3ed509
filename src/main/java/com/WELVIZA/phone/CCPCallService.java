/*
 * Bridges a native calling engine to a CCPCallEvent delegate. The constructor registers
 * eventCallBack with the native side, initializes it and starts network-type reporting, while most
 * public methods pass straight through to NativeInterface. Native events enter through
 * eventCallBack and are packed into Messages by CallEventHandler. They are delivered on the main
 * looper, where handleMessage decodes them by event code and onCallEvent decodes call states into
 * delegate calls. Only the capability-token request reaches the delegate synchronously, on the
 * thread that called eventCallBack.
 */
package com.WELVIZA.phone;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class CCPCallService
{

	/**
	 * Event codes passed as the first argument of eventCallBack; they become Message.what, so
	 * handleMessage switches on them.
	 */
	private static final int EVENT_MESSAGE = 0;
	private static final int EVENT_CONNECT = 1;
	private static final int EVENT_DISCONNECT = 2;
	private static final int EVENT_CALL = 3;
	private static final int EVENT_DTMF_RECEIVED = 4;
	private static final int EVENT_GET_CAPABILITY_TOKEN = 5;
	private static final int EVENT_LOG_INFO = 6;
	private static final int EVENT_MESSAGE_REPORT = 7;
	private static final int EVENT_GENERAL = 8;

	/**
	 * Call states carried in the state argument of EVENT_CALL callbacks and decoded by
	 * onCallEvent.
	 */
	private static final int CALL_STATE_MAKE_CALL_FAILED = 1;
	private static final int CALL_STATE_CALL_INCOMING = 2;
	private static final int CALL_STATE_CALL_ALERTING = 3;
	private static final int CALL_STATE_CALL_ANSWERED = 4;
	private static final int CALL_STATE_CALL_PAUSED = 5;
	private static final int CALL_STATE_CALL_REMOTE_PAUSED = 6;
	private static final int CALL_STATE_CALL_RELEASED = 7;
	private static final int CALL_STATE_CALL_TRANSFERRED = 8;
	private static final int CALL_STATE_CALL_VIDEO = 9;
	private static final int CALL_STATE_CALL_PROCEEDING = 10;
	//define for call type
	//audio call
	public static final int CALL_TYPE_AUDIO = 0;
	//video call
	public static final int CALL_TYPE_VIDEO = 1;
	
	/**
	 * Receives every decoded event; CallEventHandler reads it directly through the outer instance.
	 */
	private CCPCallEvent delegate;

	public CCPCallService(CCPCallEvent delegate,Context ctx)
	{
		this.delegate = delegate;

		// set java callback
		NativeInterface.setCallBackParams(this, "eventCallBack",
				"(ILjava/lang/String;Ljava/lang/String;I)V");
		//set audio context
		NativeInterface.setAudioContext(ctx);
		// The callback and audio context are handed to NativeInterface before initialize;
		// eventHandler already exists here because field initializers run before the constructor
		// body, so a callback arriving during initialize can be posted.
		NativeInterface.initialize();
		
		// Reports the current network once at start-up on a background thread; the receiver
		// registered below repeats this on each connectivity-change broadcast.
		NetworkReceiver.setupNetworkType(ctx);
		
		IntentFilter intentFilter=new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		NetworkReceiver networkReceiver=new NetworkReceiver();	
		ctx.registerReceiver(networkReceiver, intentFilter);
		
		
	}

	/**
	 * Maps a call state to the matching delegate method, with message carrying the extra datum.
	 * CALL_STATE_CALL_VIDEO is reported as an incoming call of CALL_TYPE_VIDEO and
	 * CALL_STATE_CALL_INCOMING as CALL_TYPE_AUDIO; unknown states are ignored.
	 */
	private void onCallEvent(String callid, String message, int state)
	{
		switch (state)
		{

		case CALL_STATE_MAKE_CALL_FAILED:
			// Here message must hold a decimal error code, e.g. "408" becomes 408; a non-numeric
			// or null message makes Integer.parseInt throw on the main thread.
			delegate.onMakeCallFailed(callid, Integer.parseInt(message));
			break;
		case CALL_STATE_CALL_INCOMING:
			delegate.onIncomingCallReceived(CALL_TYPE_AUDIO,callid, message);
			break;
		case CALL_STATE_CALL_ALERTING:
			delegate.onCallAlerting(callid);
			break;
		case CALL_STATE_CALL_ANSWERED:
			delegate.onCallAnswered(callid);
			break;
		case CALL_STATE_CALL_PAUSED:
			delegate.onCallPaused(callid);
			break;
		case CALL_STATE_CALL_REMOTE_PAUSED:
			delegate.onCallPausedByRemote(callid);
			break;
		case CALL_STATE_CALL_RELEASED:
			delegate.onCallReleased(callid);
			break;
		case CALL_STATE_CALL_TRANSFERRED:
			delegate.onCallTransfered(callid, message);
			break;
		case CALL_STATE_CALL_VIDEO:
			delegate.onIncomingCallReceived(CALL_TYPE_VIDEO,callid, message);
			break;
		case CALL_STATE_CALL_PROCEEDING:
			delegate.onCallProceeding(callid);
			break;
		default:
			break;
		}
	}

	// function that provide to native
	public void eventCallBack(int event, String id, String message, int state)
	{
		// The capability-token request is delivered at once on the calling thread rather than
		// through the main looper.
		switch (event)
		{
		case EVENT_GET_CAPABILITY_TOKEN:
			delegate.onGetCapabilityToken();
			break;
		default:
			break;
		}
		// Every event, including the token request, is queued for the main thread; handleMessage
		// falls to default for the token code.
		eventHandler.callBackEvent(event, id, message, state);
	}

	public String makeCall(int callType, String destination)
	{
		return NativeInterface.makeCall(callType, destination);
	}

	public int releaseCall(String callid, int code)
	{
		return NativeInterface.releaseCall(callid, code);
	}

	public int acceptCall(String callid)
	{
		return NativeInterface.acceptCall(callid);
	}

	public int rejectCall(String callid, int code)
	{
		return NativeInterface.rejectCall(callid, code);
	}

	public int pauseCall(String callid)
	{
		return NativeInterface.pauseCall(callid);
	}

	public int resumeCall(String callid)
	{
		return NativeInterface.resumeCall(callid);
	}

	public int transferCall(String callid, String destination)
	{
		return NativeInterface.transferCall(callid, destination);
	}

	public int cancelCall(String callid)
	{
		return NativeInterface.cancelCall(callid);
	}

	public int sendDTMF(String callid, char dtmf)
	{
		return NativeInterface.sendDTMF(callid, dtmf);
	}

	public int sendTextMessage(String destination, String message)
	{
		return NativeInterface.sendTextMessage(destination, message);
	}

	public int getCallState(String callid)
	{
		return NativeInterface.getCallState(callid);
	}

	public int connectToCCP(String proxy_addr, int proxy_port, String account, String password)
	{
		return NativeInterface.connectToCCP(proxy_addr, proxy_port, account, password);
	}

	public int setUserName(String name)
	{
		return NativeInterface.setUserName(name);
	}

	public int unInitialize()
	{
		return NativeInterface.unInitialize();
	}

	public int enableLoudsSpeaker(boolean enable)
	{
		return NativeInterface.enableLoudsSpeaker(enable);
	}

	public boolean getLoudsSpeakerStatus()
	{
		return NativeInterface.getLoudsSpeakerStatus();
	}

	public int setMute(boolean mute)
	{
		return NativeInterface.setMute(mute);
	}

	public boolean getMuteStatus()
	{
		return NativeInterface.getMuteStatus();
	}

	public int setRing(String path)
	{
		return NativeInterface.setRing(path);
	}

	public int setRingback(String path)
	{
		return NativeInterface.setRingback(path);
	}

	public String getCurrentCall()
	{
		return NativeInterface.getCurrentCall();
	}

	public int setUserData(int inittype, String initdata)
	{
		return NativeInterface.setUserData(inittype, initdata);

	}

	public String getUserData(int type)
	{
		return NativeInterface.getUserData(type);
	}

	public int setVideoView(Object remoteview, Object localview)
	{
		return NativeInterface.setVideoView(remoteview, localview);
	}

	public void setLoglevel(int loglevel)
	{
		NativeInterface.setLogLevel(loglevel);
	}

	public void setCapabilityToken(String token)
	{
		NativeInterface.setCapabilityToken(token);
	}

	public void setNetworkType(int nettype, boolean isOnline, boolean needReg)
	{
		NativeInterface.setNetworkType(nettype, isOnline, needReg);
	}

	public int selectCamera(int cameraGlobalIndex, int localCameraCapabilityIndex, int desiredFps, int cameraRotation)
	{
		return NativeInterface.selectCamera(cameraGlobalIndex, localCameraCapabilityIndex, desiredFps, cameraRotation);

	}

	public CameraInfo[] getCameraInfo()
	{
		return NativeInterface.getCameraInfo();
	}

	public String getCallStatistics(int statisticsType)
	{
		return NativeInterface.getCallStatistics(statisticsType);
	}

	public String getVersion()
	{
		return NativeInterface.getVersion();
	}
	
	public void setKeepAliveTimeout(int forWifi, int for3G)
	{
		NativeInterface.setKeepAliveTimeout(forWifi, for3G);
	}
	
	
	
	/**
	 * UI Handler used to post message to UI thread.
	 */
	private CallEventHandler eventHandler = new CallEventHandler(this);

	/**
	 * Handler bound to the main looper, so every delegate method except onGetCapabilityToken runs
	 * on the main thread. It holds the service through a WeakReference, and once the service is
	 * collected, queued messages are dropped in handleMessage.
	 */
	private static class CallEventHandler extends Handler
	{
		/**
		 * Width of the hexadecimal flag prefix on EVENT_GENERAL messages.
		 */
		private static final int MAX_INT_SIZE = 8;

		private WeakReference<CCPCallService> callServiceRef;

		public CallEventHandler(CCPCallService callService)
		{
			super(Looper.getMainLooper());
			callServiceRef = new WeakReference<CCPCallService>(callService);
		}

		private void callBackEvent(int event, String id, String message, int state)
		{
			// what is the event code and both arg1 and arg2 are set to state, though only arg1 is
			// read; the two strings travel in a Bundle under "id" and "message".
			Message msg = obtainMessage(event, state, state);
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			bundle.putString("message", message);
			msg.setData(bundle);
			sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg)
		{

			CCPCallService callService = callServiceRef.get();

			if (callService == null)
			{
				return;
			}

			Bundle bundle = msg.getData();
			String id = bundle.getString("id");
			String message = bundle.getString("message");

			// arg1 means something different per event: call state, connect result, DTMF character
			// code, send result or general error.
			switch (msg.what)
			{
			case EVENT_CALL:
				callService.onCallEvent(id, message, msg.arg1);
				break;

			case EVENT_MESSAGE:
				callService.delegate.onTextMessageReceived(id, message);
				break;

			case EVENT_CONNECT:
				// Zero means connected; any other value is passed on as the error code.
				if (msg.arg1 == 0)
				{
					callService.delegate.onConnected();
				}
				else
				{
					callService.delegate.onConnectError(msg.arg1);
				}
				break;

			case EVENT_DISCONNECT:
				callService.delegate.onDisconnect();
				break;

			case EVENT_DTMF_RECEIVED:
				// The state holds the character code, e.g. 49 becomes '1'.
				callService.delegate.onDtmfReceived(id, (char) msg.arg1);
				break;
			case EVENT_MESSAGE_REPORT:
				// id must hold the decimal message id; parseInt throws otherwise.
				callService.delegate.onMessageSendReport(Integer.parseInt(id), msg.arg1);
				break;
			case EVENT_LOG_INFO:
				callService.delegate.onLogInfo(message);
				break;
				
			case EVENT_GENERAL:
				// message is split into an 8-character hexadecimal event id and the event data
				// after it, e.g. "0000001Aabc" gives eventid 26 and eventdata "abc".
				callService.delegate.onGeneralEvent(id, msg.arg1, getDataFromMessage(message), getFlagFromMessage(message));
				
				break;
				
			default:
				break;
			}

		}
		
		// the first MAX_INT_SIZE characters of the message hold a hex flag
		private int getFlagFromMessage(String message)
		{
			
			// A null or shorter message yields flag 0, while getDataFromMessage then returns the
			// whole message as data.
			if ( (null == message) || (message.length() < MAX_INT_SIZE))
			{
				return 0;
			}
			
			String flagString = message.substring(0, MAX_INT_SIZE);
			
			int flag = 0;
			
			try
			{
				// Parsed as a signed int, so values above 7FFFFFFF such as FFFFFFFF overflow; that
				// exception, like any non-hex character, is caught below and leaves 0.
				flag = Integer.parseInt(flagString, 16); 
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			return flag;
		}
		
		private String getDataFromMessage(String message)
		{
			if (null == message)
			{
				return null;
			}
			else if (message.length() < MAX_INT_SIZE)
			{
				return message;
			}
			else
			{
				return message.substring(MAX_INT_SIZE);
			}
		}

	}
	
	
}
