/*
 * Abstract service base with empty bodies for every CCPCallEvent callback declared here, so a
 * subclass reacts only to the call events it needs.
 */
package com.jalviro.phone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.WELVIZA.phone.CCPCallEvent;

public abstract class CallEventService extends Service implements CCPCallEvent {

    /**
     * Returning null means clients cannot bind, so the service is used only by starting it.
     */
    @Override public IBinder onBind(Intent intent) {return null;}
    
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
	/**
	 * Also covers onGeneralEvent, with its call id, error code, event data and event id, so
	 * subclasses need not implement it either.
	 */
	@Override public void onGeneralEvent(String callid, int error, String eventdata, int eventid) {}
}
