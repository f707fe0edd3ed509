/*
 * Runs the screen for one phone call. onCreate reads the direction, media and call type from the
 * launching intent and builds a CallData. It then places a call through PhoneManager, asks the
 * platform over HTTP to call back, or rings for an incoming call. PhoneManager call events, system
 * phone-state callbacks, the HTTP reply and button clicks all move CallData's status, and each
 * status change writes a tip into the callTip view. Every ending path goes through recordCall,
 * which saves one CallRecord and then zeroes beginTime so that later calls to it do nothing.
 * callEnded plays a busy tone and can close the screen after three seconds; onDestroy removes the
 * listeners that onCreate registered.
 */
package com.jalviro.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.CallManager;
import com.jalviro.data.CallRecord;
import com.jalviro.data.CallRecordManager;
import com.jalviro.data.ChargeDataManager;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyAudioManager;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.data.PhoneStateManager;
import com.jalviro.data.PhoneUtils;
import com.jalviro.data.Statistics;
import com.jalviro.data.UserLocationManager;
import com.jalviro.phone.CallEventActivity;
import com.jalviro.phone.PhoneManager;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.videoengine.ViERenderer;

/**
 * Registers itself in four places: PhoneStateManager for system phone state, PhoneManager for call
 * events, SensorManager for the proximity sensor, and an HttpManager for the callback request; all
 * of them call back into this activity.
 */
public class CallActivity extends CallEventActivity implements SensorEventListener,
		PhoneStateManager.PhoneStateMonitor, View.OnClickListener, HttpManager.HttpListener {
	
	/**
	 * 号码余额充值
	 */
	public static final int CALL_NO_MONEY_CHARGE=976421;
	/**
	 * 余额查询
	 */
	public static final int CALL_NO_MONEY_QUERY=976422;
	
	/**
	 * 等待音播放间隔
	 */
	private static final int WAIT_PLAY_INTERVAL=5;
	
	/**
	 * 回拨失败
	 */
	private static final byte CALL_STATUS_NET_BACK_FAIL=11;
	/**
	 * 回拨等待网络请求
	 */
	private static final byte CALL_STATUS_NET_BACK_REQUESTING=9;
	/**
	 * 回拨等待系统接通
	 */
	private static final byte CALL_STATUS_NET_BACK_WAITING=10;
	
	/**
	 * 等待被叫响铃
	 */
	private static final byte CALL_STATUS_OUT_ALERTING=5;
	/**
	 * 呼叫通话
	 */
	private static final byte CALL_STATUS_ESTABLISHED=6;
	
	/**
	 * 呼出失败
	 */
	private static final byte CALL_STATUS_OUT_FAIL=7;
	/**
	 * 响铃后呼出失败
	 */
	private static final byte CALL_STATUS_OUT_FAIL_ALERTING = 8;
	
	/**
	 * 呼叫等待回应
	 */
	private static final byte CALL_STATUS_OUTING=3;

	/**
	 * 呼叫处理中
	 */
	private static final byte CALL_STATUS_OUT_PROCESSING=4;
	/**
	 * 呼叫挂断
	 */
	private static final byte CALL_STATUS_RELEASING=12;
	
	/**
	 * 挂断
	 */
	private static final byte CALL_STATUS_RELEASED=13;
	/**
	 * Starting status of an outgoing CallData; netCall also writes it directly before redialing.
	 */
	private static final byte CALL_STATUS_IDLE=1;
	
	/**
	 * 来电铃响
	 */
	private static final byte CALL_STATUS_IN_ALERTING=2;
	
	/**
	 * onCreate wires each of these to onClick and skips any id missing from the layout;
	 * backCallReturnBtn and hideCallTipDetail are wired separately when their panels are used.
	 */
	private static final int[] LISTEN_BUTTON_IDS={
		R.id.jalviroFailNetCallBtn,
		R.id.endCallBtn,
		R.id.callRejectBtn,
		R.id.callAnswerBtn,
		R.id.incallMute,
		R.id.incallSpeaker,
		R.id.btnCallStatistics,
		};
	
	/**
	 * Category tag handed to HttpManager and checked in onHttpResponse, so only the callback reply
	 * reaches callBackResponse.
	 */
	private static final String POST_OF_CALL_BACK="callBack";
	
	/**
	 * Preference keys holding the don't-show-again flag for each flow's tip panel; onClick writes
	 * them and showCallTipDetail reads them with a default of false.
	 */
	private static final String NET_CALL_TIP_KEY="hide_call_tip_detail_net";
	
	private static final String BACK_CALL_TIP_KEY="hide_call_tip_detail_back";
	
	/**
	 * Reasons matched in onMakeCallFailed and setOutFailTip; any unlisted reason gets the generic
	 * failure tip, and 410 also opens the balance dialog.
	 */
	private static final int CALL_OUT_FAIL_REJECT=3;
	private static final int CALL_OUT_FAIL_BUSY=6;
	private static final int CALL_OUT_FAIL_NOT_ANSWER=5;
	private static final int CALL_OUT_FAIL_NOTAUTHEN=410;
	
	/**
	 * Value of outFailReason until setOutFail stores a reported reason.
	 */
	private static final int CALL_OUT_FAIL_NONE=0;
	/**
	 * 回拨网络等待系统呼出
	 */
	private static final int NET_BACK_WAIT_RES=0;
	/**
	 * 平台网络电话响应码
	 */
	private static final int NET_CALL_WAIT_RES = 0;
	/**
	 * Toggled by the mute and speaker buttons and mirrored into each button's selected state.
	 */
	private boolean mute;
	private boolean speaker;
	/**
	 * Status, type and direction of the current call; created in onCreate before any view setup
	 * that reads it.
	 */
	private CallData callData;
	
	/**
	 * Non-null only while the call timer runs, so startCalcCallTime cannot start a second timer.
	 */
	private CallTimeCalcer timeCalcer;
	
	/**
	 * Non-null while the statistics thread runs; the statistics button toggles between the two
	 * states.
	 */
	private CallStatistics callStatistics=null;

	/**
	 * Set when the screen opens and set again when the call is answered or switched to a net call.
	 * recordCall clears it to 0 to mark the call as recorded.
	 */
	private long beginTime;
	/**
	 * 0 means no end time yet; rejectCall or recordCall fills it in once.
	 */
	private long endTime;
	
	/**
	 * Copied into the CallRecord by recordCall.
	 */
	private String userLocation;
	private String userName;
	
	/**
	 * Created only after the platform accepts a callback; phoneRing cancels it if the system call
	 * arrives first.
	 */
	private Timer waitSysCallTimer=null;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	Sensor proxSensor;
	SensorManager sm;

	/**
	 * Kept so onDestroy can recycle the bitmap once the screen is gone.
	 */
	private Bitmap contactPhoto;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("CALL", "CallActivity started");
		this.mute = false;
		this.speaker=false;
		contactPhoto=null;
		this.setContentView(R.layout.layout_call);
		// The default result is cancel; only gotoRechargeUI and gotoQueryBalance replace it.
		setResult(RESULT_CANCELED);
		
		int callType=this.getIntent().getIntExtra("type", CallManager.CALL_TYPE_JALVIRO);
		int media=this.getIntent().getIntExtra("media", 0);

		// When the state extra is missing it defaults to 2, so the intent is treated as incoming.
		boolean callIn=getIntent().getByteExtra("state", (byte) 2)==2;
		// Must exist before setCallControl, setVideoView and setContactInfo, which all read it.
		callData=new CallData(callType,media,callIn);

		this.setCallControl();

		this.setVideoView();

		PhoneDataManager phoneDataManager=PhoneDataManager.sharedManager();
		// The lookup uses callNumber, the number shown and recorded; the call itself dials
		// realCallNumber.
		PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(phoneDataManager.callNumber, null);
		this.setContactInfo(contact);
		
		
		this.setCallTypeInfo();
		
		//添加监听
		PhoneStateManager.addMonitor(this);
		// start out going call
		if(!callIn){
			// The callback flow places no call from the app; startNetBackCall sends an HTTP
			// request, and the system call that follows is handled in phoneRing.
			if(callType==CallManager.CALL_TYPE_NET_BACK){
				//call back by jalviro platform or system
				Statistics.jalviroCall(this, 1, callType, 0);
				startNetBackCall();
				View btnReturn=this.findViewById(R.id.backCallReturnBtn);
				if(btnReturn!=null){
					btnReturn.setOnClickListener(this);
				}
			}else{
				// OUTING is set before makeCall so the outing tip shows, and so a later setOutFail
				// can turn OUTING into OUT_FAIL; the last argument is true only for the
				// CALL_TYPE_JALVIRO type.
				callData.setCallStatus(CALL_STATUS_OUTING);
				PhoneManager.sharedManager().makeCall(media,phoneDataManager.realCallNumber,callType==CallManager.CALL_TYPE_JALVIRO);
			}
		}else{
			// Passes the contact's own ring, or null when the number matches no contact.
			startRing(contact);
			callData.setCallStatus(CALL_STATUS_IN_ALERTING);
		}

		// add listener
		for(int i=0;i<LISTEN_BUTTON_IDS.length;i++){
			View v= this.findViewById(LISTEN_BUTTON_IDS[i]);
			if(v!=null){
				v.setOnClickListener(this);
			}
		}
		
		/// add phone call listener
		PhoneManager.sharedManager().addListener(this);
		
		// get call begin time
		beginTime=new Date().getTime();
		endTime=0;
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		proxSensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// onSensorChanged swaps the normal view for a cover view while something is near the
		// screen.
		sm.registerListener(this, proxSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		
		this.showCallTipDetail();
		
		//如果不是来电也不是回拨，并且call id为空，说明呼叫出错
		if(callIn || PhoneManager.sharedManager().callid!=null || callType==CallManager.CALL_TYPE_NET_BACK){
		}else{
			// An outgoing, non-callback call with no callid after makeCall has failed, so it is
			// recorded, the busy tone plays and the screen closes after 3 s.
			this.callEnded(true);
		}
		
		// 播放回拨/呼叫等待音
		this.startWaitPlay();
	}
	/**
	 * 处于回拨/网络电话等待状态时，播放等待音
	 */
	private void startWaitPlay(){
		// Only the callback and net call types play a wait tone. Alerting, the callback reply,
		// onGeneralEvent, callEnded and onDestroy stop it.
		if(callData.isNetBack()){
			// 播放回拨等待音
			MyAudioManager.sharedManager().startWaitPlay(NET_BACK_WAIT_RES,WAIT_PLAY_INTERVAL);
		}else if(callData.isNetCall()){
			// Net Call，播放等待音
			MyAudioManager.sharedManager().startWaitPlay(NET_CALL_WAIT_RES,WAIT_PLAY_INTERVAL);
		}
	}
	private void stopWaitPlay(){
		MyAudioManager.sharedManager().stopWaitPlay();
	}
	
	/**
	 * Only hides the panel for the current type; the stored flag is written only by the hide
	 * button, so calls from callEnded and onCallAnswered do not persist anything.
	 */
	private void hideCallTipDetail(){
		View view=null;
		if(callData.isNetBack()){
			// net back
			view=findViewById(R.id.callTipDetailNetBack);
		}else if(callData.isNetCall()){
			view=findViewById(R.id.callTipDetailNetCall);
		}
		
		if(view!=null){
			view.setVisibility(View.GONE);
		}
	}
	/**
	 * Outgoing calls only. netCall calls this again after switching the type, so the net call
	 * panel can appear after a failed call; title, content and the hide button are set up each
	 * time the panel is shown.
	 */
	private void showCallTipDetail(){
		if(!callData.callIn){
			boolean hidden=false;
			View view=null;
			if(callData.isNetBack()){
				// net back
				view=findViewById(R.id.callTipDetailNetBack);
				hidden=isBackCallTipDetailHidden();
			}else if(callData.isNetCall()){
				view=findViewById(R.id.callTipDetailNetCall);
				hidden=isNetCallTipDetailHidden();
			}
			// hidden holds the stored hide flag, so the tip shows only while the user has not
			// dismissed it for this flow.
			if(view!=null && !hidden){
				view.setVisibility(View.VISIBLE);
				if(view instanceof ViewGroup){
					ViewGroup group = (ViewGroup)view;
					this.setCallTipDetailTitle(group);
					this.setCallTipDetailContent(group);
					View btnHide=group.findViewById(R.id.hideCallTipDetail);
					if(btnHide!=null){
						btnHide.setOnClickListener(this);
					}
				}
			}
		}
	}
	/**
	 * The net call strings are the default; only the callback type switches to the callback
	 * strings. setCallTipDetailContent picks its text the same way.
	 */
	private void setCallTipDetailTitle(ViewGroup group){
		TextView txt = (TextView)group.findViewById(R.id.callTipDetailTitle);
		int txtResId=R.string.net_call_tip_title;
		if(txt!=null){
			if(callData.isNetBack()){
				txtResId=R.string.net_back_tip_title;
			}
			txt.setText(txtResId);
		}
	}
	private void setCallTipDetailContent(ViewGroup group){
		TextView txt = (TextView)group.findViewById(R.id.callTipDetailContent);
		int txtResId=R.string.net_call_tip_content;
		if(txt!=null){
			if(callData.isNetBack()){
				txtResId=R.string.net_back_tip_content;
			}
			txt.setText(txtResId);
		}
	}
	private void storeHideTipDetail(String key,boolean value){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		// commit writes the flag synchronously; its boolean result is ignored.
		editor.commit();
	}
	/**
	 * False when never stored, so each tip shows until the user hides it once.
	 */
	private boolean isNetCallTipDetailHidden(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean(NET_CALL_TIP_KEY, false);
	}
	private boolean isBackCallTipDetailHidden(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean(BACK_CALL_TIP_KEY, false);
	}
	/**
	 * Toggle: the first press shows the statistics text and starts the refresh thread; the next
	 * press stops the thread, hides the text and clears the field.
	 */
	private void startMonitorCallStatistics(){
		TextView view = (TextView)findViewById(R.id.txtCallStatistics);
		if(view!=null){
			if(callStatistics!=null){
				callStatistics.stop();
				view.setVisibility(View.GONE);
				callStatistics=null;
			}else{
				view.setVisibility(View.VISIBLE);
				callStatistics=new CallStatistics(view);
				callStatistics.start();
			}
		}
	}
	/**
	 * 网络电话
	 */
	private void netCall(){
		// Reached from the fail-net-call button, which showAudioCtrl(false) reveals after an
		// outgoing CALL_TYPE_JALVIRO audio call fails. onMakeCallFailed has already recorded the
		// failed attempt and zeroed beginTime, so resetting the times here lets the net call be
		// saved as its own record.
		showAudioCtrl(true);
		beginTime=new Date().getTime();
		endTime=0;
		
		callData.callType=CallManager.CALL_TYPE_NET_CALL;
		// 网络电话逻辑直接直拨
		PhoneDataManager.sharedManager().createRealCallNumber(callData.callType);
		// Written directly rather than through setCallStatus, which clears OUT_FAIL without
		// producing a tip; the next line then shows the outing tip.
		callData.callStatus=CALL_STATUS_IDLE;
		callData.setCallStatus(CALL_STATUS_OUTING);
		PhoneManager.sharedManager().makeCall(0,
				PhoneDataManager.sharedManager().realCallNumber, false);
		
		this.showCallTipDetail();
	}
	private void startNetBackCall(){
		// REQUESTING shows the requesting tip; the reply arrives later through onHttpResponse into
		// callBackResponse.
		callData.setCallStatus(CALL_STATUS_NET_BACK_REQUESTING);
		HttpValue param=new HttpValue(HttpValue.VALUE_OF_URL_ENCODING);
		// The user's own number is sent with a fixed 0086 prefix; the called number is sent as
		// realCallNumber holds it.
		param.put("caller", "0086"+MyInfoManager.sharedManager().phone);
		param.put("called", PhoneDataManager.sharedManager().realCallNumber);
		param.put("sipid", MyInfoManager.sharedManager().sip);
		param.put("subaccount", PhoneManager.sharedManager().subAccount);
		param.put("token", PhoneManager.sharedManager().authenToken);
		
		String url=JalviRoConfig.sharedConfig().getCallBackServer();
		HttpManager http=new HttpManager(POST_OF_CALL_BACK,url,this);
		http.post(param,HttpValue.VALUE_OF_PLAT_STRING);
	}
	
	private void gotoRechargeUI(){
		// The result code must be set before endActivity finishes the screen, or the caller would
		// see only the earlier RESULT_CANCELED.
		this.setResult(CALL_NO_MONEY_CHARGE);
		endActivity();
	}
	private void gotoQueryBalance(){
		this.setResult(CALL_NO_MONEY_QUERY);
		endActivity();
	}
	private static boolean iscallBackNoMoney(String response){
		// A null reply counts as not a balance failure.
		return response==null?false:response.contains("余额不足");
	}
	private void showCallNoMoneyDialog(){
		// When getTodayFreePoint returns false, the message also offers the sign option. Either
		// button, or Back, ends the activity, so callers pass false to callEnded and leave closing
		// to the dialog.
		int msgId = R.string.call_no_money_charge;
		if(!ChargeDataManager.sharedManager().getTodayFreePoint()){
			msgId=R.string.call_no_money_charge_or_sign;
		}
		Dialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.call_no_money)
				.setMessage(msgId)
				.setIcon(R.drawable.logo)
				.setNegativeButton(R.string.query_balance,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								gotoQueryBalance();
							}
						})
				.setPositiveButton(R.string.recharge_now,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								gotoRechargeUI();
							}
						})
				// Back on the dialog ends the screen as its buttons do.
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								endActivity();
							}
						}).create();
		alertDialog.show();
	}
	private void callBackResponse(int ret,HttpValue param){
		// Any reply that is not all digits is a failure text and is shown as the tip. An all-digit
		// reply is parsed: for example "0" matches NET_BACK_WAIT_RES and starts the 15 s wait,
		// while "3" marks a failure that closes after 3 s.
		LogManager.i("JALVIRO_CALL","CallBack Response, ret:%d,response:%s",ret,param.getResponse());
		this.stopWaitPlay();
		if(!TextUtils.isDigitsOnly(param.getResponse())){
			// callBack failed
			callData.setCallStatus(CALL_STATUS_NET_BACK_FAIL);
			setCallTip(param.getResponse());
			// The balance dialog needs the screen, so auto close is off here. The dialog buttons,
			// or Back on it, end the activity.
			if(iscallBackNoMoney(param.getResponse())){
				showCallNoMoneyDialog();
				this.callEnded(false);
			}else{
				this.callEnded(true);
			}
		}else{
			try{
				int res=Integer.parseInt(param.getResponse());
				if(res==NET_BACK_WAIT_RES){
					callData.setCallStatus(CALL_STATUS_NET_BACK_WAITING);
					this.startTimerToListenSysCall();
				}else{
					callData.setCallStatus(CALL_STATUS_NET_BACK_FAIL);
					callEnded(true);
				}
			}catch(Exception e){
				e.printStackTrace();
				this.finish();
			}
		}
	}
	private void startTimerToListenSysCall(){
		// One-shot, 15 s. TimerTask runs on the timer thread, so the work is passed to the main
		// looper, which names the target method as a string that must match netbackTimerReached.
		waitSysCallTimer=new Timer();
		waitSysCallTimer.schedule(new TimerTask(){
			public void run(){
				MainLooperHandler.sharedHandler().performOnMainLooper(CallActivity.this, "netbackTimerReached");
			}
		}, 15*1000);
	}
	/**
	 * 如果15秒内收到系统呼入，在phoneRing中处理；
	 * 否则由timer事件记录通话并关闭界面
	 */
	public void netbackTimerReached(){
		// Finishes directly rather than through endActivity, so the dial number is not cleared.
		this.recordCall();
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		System.out.println("callactivity destroy");
		// Teardown reverses onCreate's registrations so no listener calls into a destroyed
		// activity; the photo is recycled only after its views are gone.
		if(callStatistics!=null){
			callStatistics.stop();
		}
		PhoneStateManager.rmvMonitor(this);
		sm.unregisterListener(this);
		PhoneManager.sharedManager().rmvListener(this);
		stopWaitPlay();
		if(contactPhoto!=null)
			contactPhoto.recycle();
		contactPhoto=null;
		super.onDestroy();
	}
	private boolean isVideoCall(){
		// Media 1 means video; every other value is treated as audio.
		return this.callData.media==1;
	}
	private void startRing(PhoneContact contact){
		if(callData.callIn){
			MyAudioManager.sharedManager().startRing(contact==null?null:contact.ring);
		}
	}
	private void stopRing(){
		MyAudioManager.sharedManager().stopRing();
	}
	private void setVideoView() {
		ImageView personImageView = (ImageView) this
				.findViewById(R.id.callPersonImg);
		ViewGroup vg = (ViewGroup) this.findViewById(R.id.layoutVideoView);
		// For video, the photo is hidden, PhoneManager gets the remote surface, and a local
		// preview surface is created and added before a camera is selected.
		if (isVideoCall()) {

			vg.setVisibility(View.VISIBLE);
			personImageView.setVisibility(View.GONE);
			ViewGroup localVideoGroup = (ViewGroup) vg
					.findViewById(R.id.localVideoView);
			ViewGroup remoteVideoGroup = (ViewGroup) vg
					.findViewById(R.id.remoteVideoView);
			SurfaceView remoteVideo = (SurfaceView) remoteVideoGroup
					.findViewById(R.id.remoteVideoSurfaceView);
			PhoneManager.sharedManager().setVideoView(remoteVideo, null);

			SurfaceView localVideo = ViERenderer.CreateLocalRenderer(this);
			localVideoGroup.addView(localVideo);

			LogManager.i("JALVIRO_CALL", "VideoCall select camera");
			PhoneManager.sharedManager().selectCamera(1, 0, 15, 0);
		} else {
			vg.setVisibility(View.GONE);
			personImageView.setVisibility(View.VISIBLE);
		}
	}

	private void startCalcCallTime() {
		Log.i("CALL", "start calc call time");
		// The timer gets the same callTip view that status tips use.
		if (timeCalcer == null) {
			TextView callTipView = (TextView) this.findViewById(R.id.callTip);
			timeCalcer = new CallTimeCalcer(callTipView);
			timeCalcer.start();
		}
	}

	private void stopCalcCallTime() {
		Log.i("CALL", "stop calc calltime:" + timeCalcer);
		if (timeCalcer != null)
			timeCalcer.stop();
		// Cleared after stopping, so a later startCalcCallTime creates a fresh timer and repeated
		// stops only log.
		timeCalcer = null;
	}
	private void setCallControl(){
		if(callData.callIn){
			this.setCallInControl();
		}else{
			this.setOutCallControl();
		}
	}
	/**
	 * The in-call controls become INVISIBLE and keep their layout space, while the incoming and
	 * callback controls are GONE.
	 */
	private void hideCallControl(){
		
		View callCtrl = findViewById(R.id.inCallCtrlLayout);
		if(callCtrl!=null){
			callCtrl.setVisibility(View.INVISIBLE);
		}
		
		callCtrl=findViewById(R.id.incomingCallCtrlLayout);
		if(callCtrl!=null){
			callCtrl.setVisibility(View.GONE);
		}
		callCtrl=findViewById(R.id.backCallCtrlLayout);
		if(callCtrl!=null){
			callCtrl.setVisibility(View.GONE);
		}
	}
	/**
	 * The callback flow shows only its own control block with the return button.
	 */
	private void showBackCallControl(){
		
		View callCtrl = findViewById(R.id.inCallCtrlLayout);
		if(callCtrl!=null){
			callCtrl.setVisibility(View.GONE);
		}
		
		callCtrl=findViewById(R.id.incomingCallCtrlLayout);
		if(callCtrl!=null){
			callCtrl.setVisibility(View.GONE);
		}
		callCtrl=findViewById(R.id.backCallCtrlLayout);
		if(callCtrl!=null){
			callCtrl.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 显示音频通话界面/网络电话界面的切换
	 * @param show
	 */
	private void showAudioCtrl(final boolean show){
		
		// Switches between the audio controls and the failed-call panel. Hiding the audio controls
		// also wires the net call button, so it responds whenever the panel is shown.
		View view = findViewById(R.id.layoutInCallAudioCtrl);
		View failView = findViewById(R.id.layoutJalviRoFailNetCall);
		if(view!=null){
			view.setVisibility(show?View.VISIBLE:View.GONE);
		}
		if(failView!=null){
			failView.setVisibility(show?View.GONE:View.VISIBLE);
		}
		if(!show){
			View netCall=this.findViewById(R.id.jalviroFailNetCallBtn);
			if(netCall!=null){
				netCall.setOnClickListener(this);
			}
		}
	}
	private void setOutCallControl() {
		// The callback type uses its own layout; every other outgoing type shows the in-call
		// controls. These views are not null-checked, so the layout must contain them.
		if(callData.callType==CallManager.CALL_TYPE_NET_BACK){
			this.showBackCallControl();
		}else{
			View callIn = findViewById(R.id.incomingCallCtrlLayout);
			View inCall = findViewById(R.id.inCallCtrlLayout);
			callIn.setVisibility(View.GONE);
			inCall.setVisibility(View.VISIBLE);
		}
	}

	private void setCallInControl() {
		View callIn = findViewById(R.id.incomingCallCtrlLayout);
		View inCall = findViewById(R.id.inCallCtrlLayout);
		callIn.setVisibility(View.VISIBLE);
		inCall.setVisibility(View.GONE);
	}
	private void mute(View v){
		// Taps outside an established call are ignored, and the button state stays unchanged.
		if(this.callData.callStatus==CALL_STATUS_ESTABLISHED){
			this.mute=!this.mute;
			v.setSelected(this.mute);
			MyAudioManager.sharedManager().mute(mute);
		}
	}
	private void speaker(View v){
		// Unlike mute, the speaker toggles in any status.
		this.speaker=!this.speaker;
		System.out.println("speaker=:"+speaker);
		v.setSelected(this.speaker);
		
		PhoneManager.sharedManager().setSpeaker(this.speaker);
	}
	private void setInCallControl() {
		View callIn = findViewById(R.id.incomingCallCtrlLayout);
		View inCall = findViewById(R.id.inCallCtrlLayout);
		callIn.setVisibility(View.GONE);
		inCall.setVisibility(View.VISIBLE);
	}

	private void answerCall() {
		this.stopRing();
		// The status change comes later through onCallAnswered, not from here.
		PhoneManager.sharedManager().acceptCall(0);
	}
	
	private void rejectCall(){
		this.stopRing();
		PhoneManager.sharedManager().rejectCall(0);
		// The listener is removed before finishing, so a following onCallReleased does not run
		// callEnded on the closing screen.
		PhoneManager.sharedManager().rmvListener(this);
		
		this.finish();
		// Records only when no end time was set before; recordCall's own beginTime guard also
		// stops a second record.
		if(endTime==0){
			endTime=new Date().getTime();
			recordCall();
		}
	}
	private void releaseCall() {
		stopCalcCallTime();
		
		// A call waiting for the net call fallback has already failed and been recorded in
		// onMakeCallFailed, so it just closes.
		if(callData.isNeedNetCall()){
			// 呼出失败且可改拨网络电话时，直接关闭界面
			this.finish();
		}else{
			// Otherwise the screen stays open with the releasing tip; onCallReleased later plays
			// the busy tone and schedules the close.
			callData.setCallStatus(CALL_STATUS_RELEASING);
			MyAudioManager.sharedManager().stopRingBack();
			PhoneManager.sharedManager().releaseCall(0);
			
			this.hideCallControl();
			this.recordCall();
		}
	}
	private void recordCall() {
		// beginTime 0 marks the call as already recorded, so each ending path can call this and
		// only the first one writes.
		if(beginTime!=0){
			if(endTime==0){
				endTime=new Date().getTime();
			}
			CallRecord record=new CallRecord();
			record.phoneNumber = PhoneDataManager.sharedManager().callNumber;
			// The packed type uses direction 2 for incoming and 1 for outgoing, then media and
			// call type, then 1 when the call reached ESTABLISHED and 2 when it did not.
			record.callType = CallRecord.makeCallType(this.callData.callIn?(byte)2 : (byte)1, 
					(byte)this.callData.media,(byte)this.callData.callType,callData.success?(byte)1:(byte)2);
			record.beginTime=this.beginTime;
			record.endTime = this.endTime;
			record.userLocation = this.userLocation;
			record.userName = this.userName;
			CallRecordManager.sharedManager().addCallRecord(record);
			
			// Duration in whole seconds: begin 1,000,000 ms and end 1,065,500 ms give 65. The
			// direction here is 0 for incoming and 1 for outgoing.
			Statistics.jalviroCall(this, callData.callIn?0:1, callData.callType, (int)((endTime-beginTime)/1000));
			beginTime=0;
		}
	}

	private void callEnded(boolean autoClose) {
		// Stops every tone and the call timer before starting busy, so only the busy tone plays.
		hideCallTipDetail();
		recordCall();
		
		MyAudioManager.sharedManager().mute(false);
		MyAudioManager.sharedManager().stopRing();
		MyAudioManager.sharedManager().stopRingBack();
		MyAudioManager.sharedManager().stopWaitPlay();
		stopCalcCallTime();
		MyAudioManager.sharedManager().startPlayBusy();
		// With autoClose, endActivity runs 3000 ms later on this main-thread handler. Without it,
		// busy keeps playing until the balance dialog calls endActivity, which stops it.
		if(autoClose){
			final Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					endActivity();
				}
			};
			handler.postDelayed(runnable, 3000);
		}
	}
	
	private void endActivity(){
		// The dialed number is cleared only on this path; finish() called directly leaves it in
		// place.
		PhoneDataManager.sharedManager().clearDialNumber();
		
		MyAudioManager.sharedManager().stopPlayBusy();
		this.finish();
	}
	private void setCallNumber(String number) {
		TextView callUserPhone = (TextView) this
				.findViewById(R.id.callUserPhone);
		callUserPhone.setText(number);
	}

	private void setUserName(PhoneContact contact) {

		TextView callUserName = (TextView) this.findViewById(R.id.callUserName);
		// The name text is set even for a null contact, but the recorded userName stays empty when
		// no contact matched.
		String name=PhoneContactManager.getContactName(contact);
		callUserName.setText(name);
		if(contact!=null){
			userName=name;
		}else{
			userName="";
		}
	}

	private void setUserLocation(String number) {
		// Uses the raw callNumber, even for the service contact whose number is not shown.
		this.userLocation = UserLocationManager.sharedManager().parseLocation(number);
	}

	private void setUserImage(PhoneContact contact) {
		// callPersonImg
		if(!isVideoCall()){
			ImageView personImgView = (ImageView) this
					.findViewById(R.id.callPersonImg);
			// The service contact gets a fixed drawable. Any other contact's photo is kept in
			// contactPhoto so onDestroy can recycle it; when there is no photo, the layout's
			// default image stays.
			if (contact != null && contact.isJalviRoServiceContact()) {
				personImgView.setImageResource(R.drawable.customer_service);
			} else {
				contactPhoto = PhoneContactManager.sharedManager().getContactPhoto(contact);
				if (contactPhoto != null) {
					personImgView.setImageBitmap(contactPhoto);
				}
			}
		}
	}

	private void setContactInfo(PhoneContact contact) {
		String number = PhoneDataManager.sharedManager().callNumber;
		// For the service contact a fixed text replaces the number.
		if(contact!=null && contact.isJalviRoServiceContact()){
			this.setCallNumber("无号码");
		}else{
			this.setCallNumber(number);
		}
		this.setUserName(contact);

		this.setUserLocation(number);

		this.setUserImage(contact);
	}

	private void setCallType() {
	}
	private void setCallTip(String tip){
		TextView callTip=(TextView)this.findViewById(R.id.callTip);
		// The null check lets CallData push tips even if the layout lacks callTip.
		if(callTip!=null){
			callTip.setText(tip);
		}
	}
	
	private void setCallTypeInfo() {
		
		this.setCallType();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is swallowed during a normal call, so the user must use the end button; it
			// works only in the callback flow or when the net call fallback is offered.
			if(!callData.canFinish()){
				return true; //直接吃掉back按钮
			}else{
				return super.onKeyDown(keyCode, event);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCallAlerting(String id) {
		LogManager.i("JALVIRO_CALL", "call alerting,id:%s",id);
		// Ringback plays only for outgoing calls; the wait tone stops because the callee is now
		// ringing.
		callData.setCallStatus(CALL_STATUS_OUT_ALERTING);
		this.stopWaitPlay();
		if(!callData.callIn){
			//播放alerting音
			MyAudioManager.sharedManager().startRingBack();
		}
	}

	

	@Override
	public void onCallAnswered(String id) {
		hideCallTipDetail();
		MyAudioManager.sharedManager().mute(false);
		// ESTABLISHED sets CallData.success, and beginTime is reset so the recorded duration
		// counts only talk time.
		callData.setCallStatus(CALL_STATUS_ESTABLISHED);
		beginTime=new Date().getTime();
		
		MyAudioManager.sharedManager().stopRingBack();
		if(!callData.callIn){
			// 振动提示呼叫已接通
			MyAudioManager.sharedManager().vibrate(100);
		}
		this.setInCallControl();
		this.startCalcCallTime();
	}

	@Override
	public void onMakeCallFailed(String id, int reason)
	{
		// Recorded before setOutFail, with success still false. For example, a CALL_TYPE_JALVIRO
		// audio call in OUTING that fails with reason 6 becomes OUT_FAIL and is offered the net
		// call. With reason 410 and no fallback, the balance dialog opens.
		this.recordCall();
		callData.setOutFail(reason);
		if(!callData.isNeedNetCall()){
			if(reason==CALL_OUT_FAIL_NOTAUTHEN){
				showCallNoMoneyDialog();
				this.callEnded(false);
			}else{
				this.callEnded(true);
			}
		}else{
			this.showAudioCtrl(false);
		}
	}

	@Override
	public void onCallReleased(String id) {
		Log.i("CALL","On Call released");
		// recordCall does nothing if releaseCall already recorded. RELEASED is set after the
		// previous status is known, so its tip reflects whether the call had been answered.
		this.hideCallControl();
		stopRing();
		this.recordCall();
		stopCalcCallTime();

		callData.setCallStatus(CALL_STATUS_RELEASED);
		MyAudioManager.sharedManager().stopRingBack();
		
		// 播放busy音并延时关闭界面
		this.callEnded(true);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Proximity distance, in centimetres for the Android proximity sensor: 0.0 shows the cover
		// view, and 5.0 shows the normal view.
		float range = event.values[0];

		Log.i("CALL", "sensor:" + range);

		this.showNoramlCallView(range<1.0?false:true);
	}
	private void showNoramlCallView(final boolean show){
		// Neither view is null-checked, so the layout must contain both.
		View normalView = findViewById(R.id.normalCallView);
		normalView.setVisibility(show?View.VISIBLE:View.GONE);
		View closeView = findViewById(R.id.closeScreenView);
		closeView.setVisibility(show?View.GONE:View.VISIBLE);
	}
	@Override
	public void onCallProceeding(String id) {
		// Moves an outgoing call to the processing tip; setOutFail also treats this status as a
		// failure before alerting.
		callData.setCallStatus(CALL_STATUS_OUT_PROCESSING);
	}
	
	@Override
	public void phoneRing()
	{
		// Only the outgoing callback flow reacts: the timer is cancelled, the call is recorded,
		// the system call is answered and the screen closes.
		if ( !callData.callIn && callData.callType==CallManager.CALL_TYPE_NET_BACK){
			// 如果是网络回拨流程，监听到系统来电事件之后，接通返回即可
			// cancel timer
			if(waitSysCallTimer!=null)
				waitSysCallTimer.cancel();
			this.recordCall();
			PhoneUtils.answerRingCall(this);
			
			this.finish();
		}
	}
	
	@Override
	public void phoneOffhook()
	{
		// Any off-hook event from the system releases the line, records the call and closes the
		// screen.
		PhoneManager.sharedManager().releaseCall(0);
		this.recordCall();
		stopCalcCallTime();
		this.endActivity();
	}
	@Override
	public void phoneIdle() {
		
	}
	@Override
	public void onClick(View v) {
		// Hiding a tip also stores the flag for the current flow, so that panel stays hidden on
		// later calls.
		switch(v.getId()){
		case R.id.backCallReturnBtn:
			this.recordCall();
			this.finish();
			break;
		case R.id.incallMute:
			this.mute(v);
			break;
		case R.id.incallSpeaker:
			this.speaker(v);
			break;
		case R.id.jalviroFailNetCallBtn:
			this.netCall();
			break;
		case R.id.endCallBtn:
			this.releaseCall();
			break;
		case R.id.callRejectBtn:
			this.rejectCall();
			break;
		case R.id.callAnswerBtn:
			this.answerCall();
			break;
		case R.id.btnCallStatistics:
			this.startMonitorCallStatistics();
			break;
		case R.id.hideCallTipDetail:
			this.hideCallTipDetail();
			this.storeHideTipDetail(callData.isNetBack()?BACK_CALL_TIP_KEY : NET_CALL_TIP_KEY, true);
			break;
		}
	}
	/**
	 * Holds the call status and turns each status change into tip text on the outer screen.
	 */
	private class CallData{
		/**
		 * 呼叫媒体
		 */
		public int media;
		/**
		 * 呼叫类型
		 */
		public int callType;
		/**
		 * 呼叫提示
		 */
		public String callTip;
		public byte callStatus;
		public boolean callIn;
		/**
		 * Becomes true the first time the status reaches ESTABLISHED and is never reset, so
		 * recordCall reports success for any call that connected.
		 */
		public boolean success=false;
		/**
		 * Last reason passed to setOutFail; setOutFailTip chooses its text from it.
		 */
		public int outFailReason=CALL_OUT_FAIL_NONE;
		
		public CallData(int callType,int media,boolean callIn){
			this.callType=callType;
			this.media=media;
			this.callIn=callIn;
			// Incoming calls start in IN_ALERTING with a video or voice tip; outgoing calls start
			// IDLE with no tip.
			if(this.callIn){
				this.setCallInTip();
				callStatus=CALL_STATUS_IN_ALERTING;
			}else{
				callStatus=CALL_STATUS_IDLE;
			}
		}

		/**
		 * 是否网络电话
		 * @return
		 */
		public boolean isNetCall(){
			return this.callType==CallManager.CALL_TYPE_NET_CALL;
		}
		public boolean isNetBack(){
			return callType==CallManager.CALL_TYPE_NET_BACK;
		}
		public void setCallStatus(byte status){
			Log.i("CALL", "set call status:"+status);
			// RELEASED is final, so late events such as onGeneralEvent cannot revive a finished
			// call.
			if(callStatus==CALL_STATUS_RELEASED) return;
			byte oldStatus=this.callStatus;
			this.callStatus=status;
			if(this.callStatus==CALL_STATUS_ESTABLISHED){
				this.success=true;
			}
			
			// Incoming calls get tips only on releasing and released. Released picks its text from
			// the previous status: after ESTABLISHED it shows the remote-released tip, after
			// IN_ALERTING the remote-cancel tip, and after any other status it keeps the old tip.
			if(callStatus==CALL_STATUS_RELEASING){
				this.setCallTip(R.string.call_tip_releasing);
	        }else if(callStatus==CALL_STATUS_RELEASED){
	        	if(oldStatus==CALL_STATUS_ESTABLISHED){
	        		// 通话接通后对方释放
	        		this.setCallTip(R.string.call_tip_remote_released);
	        	}else if(oldStatus==CALL_STATUS_IN_ALERTING){
	        		// 呼叫终端[来电电话]结束呼叫
	        		this.setCallTip(R.string.call_tip_remote_cancel);
	        	}
	        }else{
	            if(!this.callIn){
	            	if(callType==CallManager.CALL_TYPE_NET_BACK){
	            		setNetbackTip();
	            	}else{
	            		this.setCallOutTip();
	            	}
	            }
	        }
		}
		/**
		 * 呼出失败
		 * @param reason
		 */
		public void setOutFail(int reason){
			// Only alerting, outing and processing map to a failure status. In any other status
			// only the reason is stored, and the status and tip stay unchanged.
			outFailReason=reason;
			if(callStatus==CallActivity.CALL_STATUS_OUT_ALERTING){
				callStatus=CALL_STATUS_OUT_FAIL_ALERTING;
			}else if(callStatus==CALL_STATUS_OUTING || callStatus==CallActivity.CALL_STATUS_OUT_PROCESSING){
				callStatus=CALL_STATUS_OUT_FAIL;
			}else{
				return;
			}
			setCallOutTip();
		}
		
		private void setCallInTip() {
			if(media==1)
				this.setCallTip(R.string.video_call);
			else
				this.setCallTip(R.string.free_talk);
		}
		private void setCallTip(int resid){
			// Keeps the text in callTip and also pushes it to the screen.
			this.callTip=getResources().getString(resid);
			CallActivity.this.setCallTip(callTip);
		}
		private void setCallOutTip(){
			// Statuses without a case leave the tip unchanged. OUT_FAIL on the CALL_TYPE_JALVIRO
			// type suggests the net call instead of naming the reason.
			switch(callStatus){
			case CALL_STATUS_OUT_ALERTING:
				this.setCallTip(R.string.call_tip_alerting);
				break;
			case CALL_STATUS_OUT_PROCESSING:
				this.setCallTip(R.string.call_tip_processing);
				break;
			case CALL_STATUS_OUTING:
				this.setCallTip(R.string.call_tip_outing);
				break;
			case CALL_STATUS_OUT_FAIL:
				if(callType==CallManager.CALL_TYPE_JALVIRO){
					this.setCallTip(R.string.call_tip_use_net_call);
				}else{
					this.setOutFailTip();
				}
				break;
			case CALL_STATUS_OUT_FAIL_ALERTING:
				this.setOutFailTip();
				break;
			}
		}
		private void setOutFailTip(){
			switch(this.outFailReason){
			case CALL_OUT_FAIL_BUSY:
				this.setCallTip(R.string.call_tip_busy);
				break;
			case CALL_OUT_FAIL_NOT_ANSWER:
				this.setCallTip(R.string.call_tip_no_answer);
				break;
			case CALL_OUT_FAIL_NOTAUTHEN:
				this.setCallTip(R.string.call_no_money);
				break;
			case CALL_OUT_FAIL_REJECT:
				this.setCallTip(R.string.call_tip_reject);
				break;
			default:
				this.setCallTip(R.string.call_tip_call_fail);
				break;
			}
		}
		private void setNetbackTip(){
			// Only the three callback statuses have texts; any other status leaves the tip
			// unchanged.
			switch(callStatus){
			case CALL_STATUS_NET_BACK_REQUESTING:
				setCallTip(R.string.call_tip_net_back_requesting);
				break;
			case CALL_STATUS_NET_BACK_WAITING:
				setCallTip(R.string.call_tip_net_back_waiting);
				break;
			case CALL_STATUS_NET_BACK_FAIL:
				setCallTip(R.string.call_tip_net_back_fail);
				break;
			}
		}
		/**
		 * 是否需要去拨打网络电话 （呼出失败状态且为语音电话)
		 * @return
		 */
		public boolean isNeedNetCall(){
			// True only for an outgoing CALL_TYPE_JALVIRO audio call that failed before alerting.
			// This fallback decides the fail panel, the closing in releaseCall and whether Back
			// works.
			return !this.callIn && this.callType==CallManager.CALL_TYPE_JALVIRO && callStatus==CALL_STATUS_OUT_FAIL && this.media == 0;
		}
		/**
		 * 是否可以退出
		 * @return
		 */
		public boolean canFinish(){
			return this.isNeedNetCall() || callType==CallManager.CALL_TYPE_NET_BACK;
		}
	}
	/**
	 * A background loop that asks the main looper to refresh the statistics text about once a
	 * second. The WeakReference keeps the thread from holding the TextView reachable.
	 */
	private static class CallStatistics implements Runnable{
		private Thread thread;
		private boolean stopped;
		private WeakReference<TextView> showStatisticsText;
		public CallStatistics(TextView view){
			this.showStatisticsText=new WeakReference<TextView>(view);
		}
		
		public void showStatistics(){
			TextView view=this.showStatisticsText.get();
			if(view!=null){
				view.setText(PhoneManager.sharedManager().getCallStatistics(0));
			}
		}
		public void start(){
			stopped=false;
			thread = new Thread(this);
			thread.start();
		}
		public void stop(){
			stopped=true;
			if(thread!=null){
				try{
					// Signalling before the join wakes the waiting loop at once, so the join does
					// not have to wait out the rest of the second.
					this.event_signal();
					thread.join();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		@Override
		public void run() {
			// Ends when stopped is set or when event_wait reports an exception.
			while(!stopped){
				MainLooperHandler.sharedHandler().performOnMainLooper(this, "showStatistics");
				if(!this.event_wait(1)){
					break;
				}
			}
		}
		/**
		 * 
		 * @param sec
		 * @return true表示时间结束或者被唤醒；false表示等待时发生了异常
		 */
		private boolean event_wait(int sec){
			// wait releases the monitor while sleeping; it returns true both on the one-second
			// timeout and on notify.
			synchronized(this){
				int timeout=1000*sec;
				try{
					this.wait(timeout);
					return true;
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			}
		}
		
		private void event_signal(){
			synchronized(this){
				this.notify();
			}
		}
	}

	@Override
	public void onHttpResponse(String category, int responseCode,
			HttpValue param) {
		// Any other category is ignored.
		if(category.equals(POST_OF_CALL_BACK)){
			this.callBackResponse(responseCode, param);
		}
	}

	@Override
	public void onGeneralEvent(String call_id, int event, String data,
			int status_code) {
		// Every general event, whatever its id or data, is treated as alerting: the wait tone and
		// ringback stop.
		LogManager.i("JALVIRO_CALL","generalEvent,callid:%s,eventid:%d,data:%s,flag:%d",call_id,event,data,status_code);
        // Call alerting
		callData.setCallStatus(CALL_STATUS_OUT_ALERTING);
		this.stopWaitPlay();
		MyAudioManager.sharedManager().stopRingBack();
	}

}
