/*
 * Drives phone-number activation: the user enters a mobile number, asks the verify-code server for
 * a code, then submits number and code to the register server, and on success the returned account
 * fields are saved through MyInfoManager and the activity finishes with RESULT_ACTIVATED. A byte
 * state field gates the steps, so a code request is refused while a registration post is pending
 * and registration is only sent from the idle or code-requested state. After a code request, a
 * background thread wakes once a second and posts through VerifyCodeHandler to refresh the button
 * countdown on the UI thread. A ContentObserver on the SMS provider looks for the incoming message
 * so the code can be filled in and registration started without typing. Both HTTP replies arrive
 * in onHttpResponse and are routed by their post id.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.DBSms;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.Statistics;

import java.lang.ref.WeakReference;
import java.util.Date;

public class LoginActivity extends Activity implements View.OnClickListener,TextView.OnEditorActionListener,HttpManager.HttpListener
{
	private static final String DIRECT_LOGIN_POST_ID="DirectLogin";				//直接注册
	private static final String GET_VERIFY_CODE_POST_ID="GetVerifyCode";		//获取验证码
	/**
	 * Two minutes in milliseconds; canGetVerify and the countdown both measure from lastGetVerify
	 * against it.
	 */
	private static final long GET_VERIFY_INTERVAL=2 * 60 * 1000;				//获取验证码的时间间隔
	private static final byte STATE_GET_VERIFY_CODE=1;
	private static final byte STATE_IDLE=0;
	private static final byte STATE_REGISTER_DIRECT=2;
	private static final byte STATE_OK=3;
	
	/**
	 * Moves from IDLE to GET_VERIFY_CODE on a code request, to REGISTER_DIRECT while a register
	 * post is pending, and to OK or back to IDLE in registerRes.
	 */
	private byte state;		//当前状态
	private String verifyPhone;				//验证用的手机
	private String verifyCode;				//验证码
	/**
	 * Zero means no request yet, so the first click passes canGetVerify; it is also handed to
	 * DBSms as the time for the SMS lookup.
	 */
	private long lastGetVerify;				//上次获取验证码的毫秒数
	/**
	 * Checked by the countdown loop before and after each one-second wait; setting it true ends
	 * the loop.
	 */
	private boolean stopped;
	private Thread thread;
	private VerifyCodeHandler handler;
	/**
	 * Passed to DBSms as the text that marks the registration message.
	 */
	private String verifyCodePrefix = "欢迎注册";		//验证码前缀
	private VerifySmsObserver observer = null;
	private UIProgressDialog progressDialog = null;
	/**
	 * Once true, later SMS changes no longer fill in a code; nothing in this class sets it back to
	 * false.
	 */
	private boolean verifyCodeGetted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_activate);
		this.state=STATE_IDLE;
		this.setGetVerifyCodeListener();
		this.setRegisterListener();
		this.lastGetVerify=0;
		EditText codeEditText = (EditText)this.findViewById(R.id.userLoginPwd);
		codeEditText.setOnEditorActionListener(this);
		this.handler=new VerifyCodeHandler(this);
		// 用本机号码预填手机号
		TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// The field is filled only when the number after remove86 is non-empty.
		String mPhoneNumber=PhoneContact.PhoneNumberAndType.remove86(tMgr.getLine1Number());
		EditText userText = (EditText)this.findViewById(R.id.userLoginName);
		if (userText != null && !TextUtils.isEmpty(mPhoneNumber))
		{
			userText.setText(mPhoneNumber);
		}
	}

	@Override
	public void onDestroy()
	{
		// This stops SMS callbacks and countdown ticks to a destroyed activity.
		unregisterSmsListener();
		stopWaitGetThread();
		super.onDestroy();
	}
	
	private void startWaitGetThread()
	{
		// Cleared before the thread starts so the loop in waitGetVerify runs.
		this.stopped=false;
		this.thread=new Thread(new Runnable() {
			@Override
			public void run() {
				waitGetVerify();
			}
		});
		this.thread.start();
	}
	
	private void waitGetVerify()
	{
		while(!this.stopped)
		{
			try
			{
				synchronized(this)
				{
					// Waits up to one second; stopWaitGetThread notifies this same monitor, so the
					// wait ends at once instead of running out the second.
					this.wait(1000);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(this.stopped)
			{
				break;
			}
			else
			{
				// The tick is posted to the UI thread because the button text may only be changed
				// there.
				this.handler.showVerifyText();
			}
		}
	}
	
	private void stopWaitGetThread()
	{
		this.stopped=true;
		if(this.thread!=null)
		{
			synchronized(this)
			{
				this.notify();
			}
			try {
				// The caller blocks until waitGetVerify returns, which after the notify above
				// takes at most one loop pass.
				this.thread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.thread=null;
		}
	}
	
	private void setGetVerifyCodeText()
	{
		// Example: 45,500 ms after the request, left is 120,000 - 45,500 = 74,500 and the button
		// reads 还剩74秒, because the division truncates.
		long t=new Date().getTime() - this.lastGetVerify;
		long left=GET_VERIFY_INTERVAL - t;
		if(left < 0)
		{
			this.setGetVerifyCodeText(this.getResources().getString(R.string.get_verify_code));
			// Runs on the UI thread through the handler; the join inside waits for the countdown
			// thread, which wakes, sees stopped and exits.
			this.stopWaitGetThread();
		}
		else
		{
			this.setGetVerifyCodeText("还剩" + left/1000+"秒");
		}
	}
	
	private void setGetVerifyCodeText(String text)
	{
		Button button=(Button)this.findViewById(R.id.getVerifyBtn);
		button.setText(text);
	}
	
	private void setGetVerifyCodeListener()
	{
		View v=this.findViewById(R.id.getVerifyBtn);
		v.setOnClickListener(this);
	}
	
	private boolean canGetVerify()
	{
		// True only when the full interval has passed since the last request and no registration
		// post is pending; with lastGetVerify at 0 the first check passes.
		return ((new Date().getTime() - this.lastGetVerify >= GET_VERIFY_INTERVAL) && this.state!=STATE_REGISTER_DIRECT);
	}
	
	private void getVerifyCode()
	{
		EditText userText=(EditText)this.findViewById(R.id.userLoginName);
		String userName=userText.getText().toString();
		if(userName.length()==0)
		{
			this.showError("请输入您的手机号");
		}
		else
		{
			// The number is normalized by remove86 before the mobile check, and that form is what
			// the server and a later registration receive.
			this.verifyPhone=PhoneContact.PhoneNumberAndType.remove86(userName);
			if(!PhoneContact.PhoneNumberAndType.isMobilePhoneP(this.verifyPhone))
			{
				this.showError("您输入的手机不正确");
			}
			else
			{
				if(this.canGetVerify())
				{
					if(!NetworkManager.isNetworkValid(this))
					{
						NetworkManager.showNetworkInvalid(this);
					}
					else
					{
						// The timestamp is set before the post, so another click within two
						// minutes is ignored even if this request fails.
						this.lastGetVerify=new Date().getTime();
						EditText codeEdit = (EditText)this.findViewById(R.id.userLoginPwd);
						codeEdit.requestFocus();
						String url = JalviRoConfig.sharedConfig().getVerifyCodeServer();
						HttpValue value = new HttpValue();
						value.put("phone", this.verifyPhone);
						new HttpManager(GET_VERIFY_CODE_POST_ID,url,this).post(value);
						// A previous observer is dropped first, so at most one observer is
						// registered at a time.
						registerSmsListener();
						this.state=STATE_GET_VERIFY_CODE;
						this.startWaitGetThread();
					}
				}
			}
		}
	}
	
	
	public void onDirectRegisterResponse(int ret, HttpValue value)
	{
		LogManager.i("LOGIN", "Direct Register response, ret:%d", ret);
		// progressDialog is created in registerDirect, the only place that posts with
		// DIRECT_LOGIN_POST_ID.
		this.progressDialog.hideDialog();
		// Leaving REGISTER_DIRECT lets the user retry after a network failure; for a server reply
		// registerRes then moves the state to OK or IDLE.
		this.state=STATE_GET_VERIFY_CODE;
		if(ret!=0)
		{
			Statistics.activateJalviRo(this, 1, 100);
			NetworkManager.showNetworkInvalid(this);
		}
		else
		{
			// A missing result reads as -1 and is handled as a failure.
			int result=value.get("result",-1);
			Statistics.activateJalviRo(this, 1, result);
			if(result != 0)
			{
				LogManager.i("LOGIN", "Direct Register response,result:%d", result);
				this.registerRes(result);
			}
			else
			{
				String phone=value.getString("phone");
				String sip=value.getString("sip");
				String password = value.getString("password");
				String sippwd=value.getString("sippwd");
				String areaCode = value.getString("areacode");
				LocalAreaCodeActivity.writeLocalAreaCode(areaCode, this);
				MyInfoManager manager=MyInfoManager.sharedManager();
				manager.password=password;
				manager.phone=phone;
				manager.sip=sip;
				// Server address and port are cleared here rather than taken from the reply.
				manager.sipServer = "";
				manager.sipPort = 0;
				manager.sippwd=sippwd;
				manager.saveInfo(this);
				LogManager.i("LOGIN", "Register OK,phone:%s,sip:%s", manager.phone,manager.sip);
				this.registerRes(0);
			}
		}
	}
	
	private void setRegisterListener()
	{
		View v=this.findViewById(R.id.userRegisterBtn);
		v.setOnClickListener(this);
	}
	
	private void registerDirect()
	{
		// From GET_VERIFY_CODE the normalized verifyPhone set by getVerifyCode is reused; any
		// state other than IDLE or GET_VERIFY_CODE, such as a pending post, ignores the call.
		if(this.state==STATE_GET_VERIFY_CODE) {
			// 已获取验证码,沿用 verifyPhone
		} else if(this.state==STATE_IDLE) {
			EditText userText=(EditText)this.findViewById(R.id.userLoginName);
			String userName=userText.getText().toString();
			if(userName.length()==0) {
				this.showError("请输入您的手机号");
				return;
			} else {
				// On this path the typed text is sent as entered, without remove86 or the mobile
				// check.
				this.verifyPhone = userName;
			}
		} else {
			return;
		}
		
		EditText pwdText=(EditText)this.findViewById(R.id.userLoginPwd);
		String userPwd=pwdText.getText().toString();
		if(TextUtils.isEmpty(userPwd))
		{
			this.showError("请输入验证码");
		}
		else
		{
			this.verifyCode = userPwd;
			this.state=STATE_REGISTER_DIRECT;
			progressDialog = UIProgressDialog.createDialog(this,"注册","正在注册...");
			HttpValue value=new HttpValue();
			value.put("phone", this.verifyPhone);
			value.put("code", this.verifyCode);
			value.put("channel", HelloActivity.getChannel(this));
			String url = JalviRoConfig.sharedConfig().getRegisterServer();
			
			LogManager.i("LOGIN", "Start Register %s with phone:%s",url,this.verifyPhone);
			new HttpManager(DIRECT_LOGIN_POST_ID,url,this).post(value);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.getVerifyBtn:
			this.getVerifyCode();
			break;
		case R.id.userRegisterBtn:
			this.registerDirect();
			break;
		default:
			break;
		}
	}

	private void registerRes(int result)
	{
		if(result==0)
		{
			this.state=STATE_OK;
			// The caller receives RESULT_ACTIVATED as the success result code.
			this.setResult(FlipImageActivity.RESULT_ACTIVATED);
			this.finish();
		}
		else
		{
			this.state=STATE_IDLE;
			this.showError("激活失败");
		}
	}
	
	public static final int FAILED_HTTP=1;
	public static final int FAILED_EXCEPTION=2;
	public static final int FAILED_UNREGISTER=3;
	public static final int FAILED_PASSWORD=4;
	public static final int FAILED_REGISTERED=5;
	public static final int FAILED_ILLEGAL=6;
	public static final int FAILED_TIMEOUT=7;
	public static final int FAILED_MAX=FAILED_ILLEGAL;
	
	/**
	 * Indexed by the FAILED_ codes above, with an empty entry at index 0.
	 */
	public static final String[] errorString=
	{
		"","网络故障","系统故障","未注册","密码错","已经注册",
		"非法请求","超时未响应"
	};
	
	private void showError(String error)
	{
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch(v.getId())
		{
		case R.id.userLoginPwd:
			this.registerDirect();
			break;
		}
		// Returning false leaves the default editor action to the system.
		return false;
	}

	private void onGetVerifyCodeRes(int ret,HttpValue value)
	{
		if(ret!=0)
		{
			NetworkManager.showNetworkInvalid(this);
		}
		else
		{
			int result=value.getInt("result");
			if(result!=0)
			{
				Toast.makeText(this, R.string.system_error, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, R.string.verify_code_sended, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Holds the activity weakly so pending ticks do not keep a finished activity alive; a cleared
	 * reference drops the tick.
	 */
	private static class VerifyCodeHandler extends Handler
	{
		public WeakReference<LoginActivity> owner;

		public VerifyCodeHandler(LoginActivity activity) {
			this.owner = new WeakReference<LoginActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity=owner.get();
			if (activity != null)
			{
				activity.setGetVerifyCodeText();
			}
		}
		
		public void showVerifyText() {
			// Each tick is the same empty message; handleMessage ignores its contents.
			this.sendMessage(this.obtainMessage());
		}
	}

	@Override
	public void onHttpResponse(String postId,int ret, HttpValue value) {
		// Replies with any other post id are ignored.
		if(postId.equals(GET_VERIFY_CODE_POST_ID))
		{
			onGetVerifyCodeRes(ret,value);
		}
		else if(postId.equals(DIRECT_LOGIN_POST_ID))
		{
			this.onDirectRegisterResponse(ret, value);
		}
	}
	
	private class VerifySmsObserver extends ContentObserver
	{
		public VerifySmsObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange)
		{
			tryReadVerifySms();
		}
	}

	private void registerSmsListener() {
		this.unregisterSmsListener();
		ContentResolver resolver = this.getContentResolver();
		// The new Handler is bound to the looper of the calling thread, the UI thread when reached
		// from onClick, so onChange runs there.
		this.observer = new VerifySmsObserver(new Handler());
		// Passing true also reports changes on descendant URIs, such as single messages.
		resolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, this.observer);
	}
	
	private void unregisterSmsListener() {
		if (this.observer != null)
		{
			this.getContentResolver().unregisterContentObserver(this.observer);
			this.observer = null;
		}
	}
	
	private void tryReadVerifySms()
	{
		// The request time and the prefix are passed to DBSms for the lookup; an empty result
		// leaves the observer in place for the next change.
		String sms = DBSms.getRegisterSmsByPhone(this, this.lastGetVerify, this.verifyCodePrefix);
		if (!TextUtils.isEmpty(sms))
		{
			// Unregistering before parsing stops later provider changes from reading the message
			// again.
			this.unregisterSmsListener();
			this.onVerifySmsReceived(sms);
		}
	}
	
	private void setVerifyCode(String sms, int index, int count)
	{
		this.verifyCodeGetted = true;
		// index is the position just past the run, so the run starts count characters earlier; in
		// "code 123456." the run ends at 11 with count 6, giving substring(5, 11).
		int begin = index - count;
		if (begin >= 0)
		{
			String verifyCode = sms.substring(begin, index);
			Log.i("LOGIN", "Get VerifyCode");
			EditText pwdText = (EditText)this.findViewById(R.id.userLoginPwd);
			pwdText.setText(verifyCode);
			// Registration starts right away with the filled code, still subject to the state
			// checks in registerDirect.
			this.registerDirect();
		}
	}
	
	// 取短信中第一段至少6位的连续数字作为验证码
	private void onVerifySmsReceived(String sms)
	{
		Log.i("LOGIN", "VerifySms received");
		if (!this.verifyCodeGetted)
		{
			char ch;
			int digitCount = 0;
			for (int i = 0; i < sms.length(); i++)
			{
				ch = sms.charAt(i);
				if (ch >= '0' && ch <= '9')
				{
					digitCount ++;
				}
				else
				{
					// A run is taken here when a non-digit ends it. Runs shorter than 6 digits are
					// discarded and counting starts over.
					if (digitCount >= 6)
					{
						// i is the position of the non-digit that ends the run, which is the
						// exclusive end of the code.
						this.setVerifyCode(sms, i, digitCount);
						break;
					}
					digitCount = 0;
				}
			}
			// A run that ends the message is taken as well.
			if (!this.verifyCodeGetted && digitCount >= 6)
			{
				// Example: "abc1234567" ends in a 7-digit run, so setVerifyCode gets index 10 and
				// count 7 and takes "1234567".
				this.setVerifyCode(sms, sms.length(), digitCount);
			}
		}
	}
	
}
