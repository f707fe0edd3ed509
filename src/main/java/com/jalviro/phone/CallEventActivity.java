/*
 * Abstract activity base that gives each CCPCallEvent callback listed here an empty body.
 * Subclasses override only the events they handle, and the rest are silently ignored.
 */
package com.jalviro.phone;

import android.app.Activity;

import com.WELVIZA.phone.CCPCallEvent;

public abstract class CallEventActivity extends Activity implements CCPCallEvent {

	/**
	 * onGeneralEvent gets no body here, unlike in CallEventService, so a concrete subclass has to
	 * supply it.
	 */
	@Override public void onConnected() {}
	@Override public void onConnectError(int ErrorCode) {}
	@Override public void onIncomingCallReceived(int transport, String callid, String caller) {} 
	@Override public void onCallAlerting(String CallId) {} 
	@Override public void onCallAnswered(String CallId) {} 
	@Override public void onMakeCallFailed(String CallId, int Reason) {} 
	@Override public void onCallPaused(String CallId) {} 
	@Override public void onCallPausedByRemote(String CallId) {} 
	@Override public void onCallReleased(String CallId) {} 
	@Override public void onCallTransfered(String CallId, String Destination) {} 
	@Override public void onDtmfReceived(String callid, char dtmf) {} 
	@Override public void onTextMessageReceived(String Sender, String Message) {} 
	@Override public void onGetCapabilityToken() {} 
	@Override public void onLogInfo(String message) {} 
	@Override public void onDisconnect() {} 
	@Override public void onCallProceeding(String callid){}
	@Override public void onMessageSendReport(int msgid, int status) {}
}
