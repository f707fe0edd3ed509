package com.WELVIZA.phone;

/**
 * Callbacks raised by CCPCallService. All of them run on the main thread, except
 * onGetCapabilityToken. That one runs on the thread that called eventCallBack, before the event is
 * queued. Video and audio incoming calls both arrive through onIncomingCallReceived and differ
 * only in callType. In onGeneralEvent, eventid is read from the first eight hex characters of the
 * message and eventdata is the rest.
 */
public interface CCPCallEvent
{
	/**
	 * Connected call server success
	 */
	public void onConnected();
	
	/**
	 * Connected call server error,
	 * @param error: error code
	 */
	public void onConnectError(int error);
	
	/**
	 * Disconnected from call server
	 */
	public void onDisconnect();
	
	/**
	 * Received a text message
	 * @param From: text message sender
	 * @param Message: text message
	 */
	public void onTextMessageReceived(String From, String Message);
	
	/**
	 * Make call failed
	 * @param callid: the call id when make call
	 * @param statecode: error code
	 */
	public void onMakeCallFailed(String callid, int statecode);
	
	/**
	 * Received an incoming call
	 * @param callType: audio or video call
	 * @param callid: call id
	 * @param userData: caller number
	 */
	public void onIncomingCallReceived(int callType, String callid, String userData);
	
	/**
	 * The call is in alerting
	 * @param callid: call id
	 */
	public void onCallAlerting(String callid);
	
	/**
	 * The call is in answered
	 * @param callid: call id
	 */
	public void onCallAnswered(String callid);
	
	/**
	 * The call is in paused
	 * @param callid: call id
	 */
	public void onCallPaused(String callid);
	
	/**
	 * The call is in remote paused
	 * @param callid: call id
	 */
	public void onCallPausedByRemote(String callid);
	
	/**
	 * The call is released
	 * @param callid: call id
	 */
	public void onCallReleased(String callid);
	
	/**
	 * The call is in transferred
	 * @param callid: call id
	 * @param userData: destination to transfer to
	 */
	public void onCallTransfered(String callid, String userData);
	
	/**
	 * The call is in proceeding
	 * @param callid: call id
	 */
	public void onCallProceeding(String callid);
	
	/**
	 * Received an DTMF input
	 * @param callid: the call id which receive DTMF
	 * @param dtmf: the dtmf receive
	 */
	public void onDtmfReceived(String callid, char dtmf);
	
	/**
	 * Need to get the capability token, and call setCapabilityToken
	 */
	public void onGetCapabilityToken();
	
	/**
	 * call server send the text message report
	 * @param messageid: the id when send the text message
	 * @param result: the send text result
	 */
	public void onMessageSendReport(int messageid,int result);
	
	/**
	 * Log info, used to output for debug
	 * @param loginfo: log info string
	 */
	public void onLogInfo(String loginfo);
	
	/**
	 * general call back,
	 * @param callid: the call id the event belongs to
	 * @param error: error code to notify, 0 means no error
	 * @param eventdata: event data
	 * @param eventid: the event need notify
	 */
	public void onGeneralEvent(String callid, int error, String eventdata, int eventid);

}
