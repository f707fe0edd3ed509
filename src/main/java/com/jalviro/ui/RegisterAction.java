/*
 * Runs a one-key phone registration in three HTTP steps that all report to this object as
 * HttpManager listener. register asks the server for an SMS number and text, and the SMS is sent
 * from the device. A background thread then polls for the assigned phone and code, and finally
 * phone and code are posted to create the account. onHttpResponse routes each reply by its post
 * id. The polling thread and the reply handlers share the phone field and meet on reqId as a lock:
 * run posts and waits, and each reply signals.
 */
package com.jalviro.ui;

import android.content.Context;
import android.telephony.SmsManager;

import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyInfoManager;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class RegisterAction implements HttpManager.HttpListener, Runnable {
	public interface RegisterListener {
		public void registerResult(boolean success);

		public Context getContext();
	}

	/**
	 * Seconds slept before each poll for register info, one value per poll. Ignoring reply time,
	 * polls go out about 8, 13, 17, 20 and 23 seconds after the SMS step.
	 */
	private static final int[] REGISTER_INFO_RETRY_INTERVAL = { 8, 5, 4, 3, 3 };
	/**
	 * The array length, five, is the poll limit, so adding an interval adds a poll.
	 */
	private static final int MAX_REGISTER_INFO_RETRY_TIMES = REGISTER_INFO_RETRY_INTERVAL.length;
	/**
	 * Post ids given to HttpManager and compared in onHttpResponse to tell the three replies
	 * apart.
	 */
	private static final String POST_OF_REGISTER_SMS_INFO = "SmsInfo";
	private static final String POST_OF_REGISTER_INFO = "Info";
	private static final String POST_OF_REGISTER = "Register";
	/**
	 * Held weakly so a pending request does not keep the listener alive; once it is cleared,
	 * results are dropped silently.
	 */
	private WeakReference<RegisterListener> listener;
	private String reqId;
	private String phone;
	private String code;

	public RegisterAction(RegisterListener listener) {
		this.listener = new WeakReference<RegisterAction.RegisterListener>(
				listener);
		// A fresh random id per action, sent with both info requests and also used as the monitor
		// object for wait and signal.
		this.reqId = UUID.randomUUID().toString();
		// Null means polling goes on; run stops as soon as it is non-null, whether it holds the
		// assigned number or the empty string set by stopGetRegisterInfo.
		this.phone = null;
	}

	private void onRegisterRes(boolean success) {
		if (listener != null) {
			RegisterListener rl = listener.get();
			if (rl != null) {
				rl.registerResult(success);
			}
		}
	}

	/**
	 * Blocks on reqId for t seconds, or until notified when t is negative. run already holds the
	 * lock, so this synchronized block re-enters it. An interrupt or other exception is printed,
	 * and the method returns as if woken.
	 */
	private void wait(int t) {
		try {
			synchronized (reqId) {
				if (t < 0) {
					reqId.wait();
				} else {
					reqId.wait(t * 1000);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Wakes the one waiter on reqId, which is the polling thread blocked in run.
	 */
	private void signal() {
		synchronized (reqId) {
			reqId.notify();
		}
	}

	/* 获取短信发送内容 */
	private void getRegisterSmsInfo() {
		// Unlike the other two requests, this body is built with VALUE_OF_URL_ENCODING.
		HttpValue value = new HttpValue(HttpValue.VALUE_OF_URL_ENCODING);
		value.put("req_id", reqId);
		String url = JalviRoConfig.sharedConfig().getRegisterSmsInfoServer();
		new HttpManager(POST_OF_REGISTER_SMS_INFO, url, this).post(value);
		LogManager.i("LOGIN", "Get RegisterSmsInfo from url:%s,id:%s", url,
				reqId);
	}

	/* 获取分配的手机号与认证码 */
	private void getRegisterInfo() {
		HttpValue value = new HttpValue();
		value.put("req_id", reqId);
		String url = JalviRoConfig.sharedConfig().getRegisterInfoServer();
		new HttpManager(POST_OF_REGISTER_INFO, url, this).post(value);
		LogManager.i("LOGIN", "Get RegisterInfo from url:%s,id:%s", url, reqId);
	}

	private void doRegister() {
		RegisterListener rl = listener.get();
		// With the listener gone nobody would take the account, so nothing is registered.
		if (rl == null) {
			return;
		}
		HttpValue value = new HttpValue();
		value.put("phone", phone);
		value.put("code", code);
		// The channel is read through the listener's context, which is why the cleared-listener
		// check above comes first.
		value.put("channel",
				HelloActivity.getChannel(rl.getContext()));
		// 进行注册
		String url = JalviRoConfig.sharedConfig().getRegisterServer();
		LogManager.i("LOGIN", "Start Register %s with phone:%s", url,
				phone);
		new HttpManager(POST_OF_REGISTER, url, this).post(value);
	}

	/**
	 * Polling gets its own thread because run sleeps and blocks on reqId between requests.
	 */
	private void startGetRegisterInfo() {
		LogManager.i("LOGIN", "Start GetRegisterInfo");
		new Thread(this).start();
	}

	private void onResRegisterSmsInfo(int ret, HttpValue value) {
		LogManager.i("LOGIN", "ResRegisterSmsInfo,ret:%d", ret);
		// Any failure in step one reports false, and then no SMS is sent and no polling starts.
		if (ret != 0) {
			onRegisterRes(false);
		} else {
			int result = value.get("result", -1);
			LogManager.i("LOGIN", "ResRegisterSmsInfo,result:%d", result);
			if (result != 0) {
				onRegisterRes(false);
			} else {
				String smsNo = value.getString("smsNo");
				String content = value.getString("smsContent");
				if (smsNo == null || content == null) {
					onRegisterRes(false);
				} else {
					// The SMS goes out before polling starts, so the first poll comes at least 8
					// seconds after the send.
					sendRegisterSMS(smsNo, content);
					startGetRegisterInfo();
				}
			}
		}
	}

	/**
	 * Ends polling as a failure. The empty phone is non-null, so run returns after this wake-up
	 * without posting the try-count callback; the caller reports false itself.
	 */
	private void stopGetRegisterInfo() {
		LogManager.i("LOGIN", "Stop Get Register info");
		this.phone = "";
		signal();
	}

	private void onResRegisterInfo(int ret, HttpValue value) {
		LogManager.i("LOGIN", "ResRegisterInfo,ret:%d", ret);
		if (ret != 0) {
			stopGetRegisterInfo();
			onRegisterRes(false);
		} else {
			int result = value.get("result", -1);
			// Result 1 is treated as not ready yet: run wakes with phone still null and moves on
			// to the next interval.
			if (result == 1) {
				signal();
			} else if (result != 0) {
				stopGetRegisterInfo();
				onRegisterRes(false);
			} else {
				String phone = value.getString("phone");
				String code = value.getString("code");
				if (phone == null || code == null) {
					stopGetRegisterInfo();
					onRegisterRes(false);
				} else {
					// Phone and code are stored before signal so run sees a non-null phone and
					// exits; doRegister then posts from this callback's thread.
					this.phone = phone;
					this.code = code;
					LogManager.i("LOGIN", "RegisterInfo,phone:%s",
							this.phone);
					signal();
					doRegister();
				}
			}
		}
	}

	private void onResRegister(int ret, HttpValue value) {
		LogManager.i("LOGIN", "One Key Register response, ret:%d", ret);
		if (ret != 0) {
			onRegisterRes(false);
		} else {
			int result = value.get("result", -1);
			if (result != 0) {
				onRegisterRes(false);
			} else {
				String phone = value.getString("phone");
				String sip = value.getString("sip");
				String password = value.getString("password");
				String sippwd = value.getString("sippwd");
				String areacode = value.getString("areacode");
				
				// Any exception while saving the area code, including one from a cleared listener,
				// is printed and registration still reports success.
				try {
					LocalAreaCodeActivity.writeLocalAreaCode(areacode,
							listener.get().getContext());
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				MyInfoManager manager = MyInfoManager.sharedManager();
				manager.password = password;
				manager.phone = phone;

				manager.sip = sip;
				// Server and port are reset to empty and zero here rather than taken from the
				// reply.
				manager.sipServer = "";
				manager.sipPort = 0;
				manager.sippwd = sippwd;
				LogManager.i("LOGIN", "One Key Register OK,phone:%s,sip:%s",
						manager.phone, manager.sip);

				onRegisterRes(true);
			}
		}
	}

	/**
	 * Public entry point. It only starts step one; the outcome arrives later through
	 * registerResult.
	 */
	public void register() {
		getRegisterSmsInfo();
	}

	private void sendRegisterSMS(String smsno, String content) {
		SmsManager manager = SmsManager.getDefault();
		// No sent or delivery intents are passed, so a failed send is not observed here.
		manager.sendTextMessage(smsno, null, content, null, null);
		LogManager.i("LOGIN", "Send Register Sms:%s to %s", content, smsno);
	}

	@Override
	public void onHttpResponse(String postId, int res, HttpValue value) {
		// Replies with any other post id are ignored.
		if (postId.equals(POST_OF_REGISTER_SMS_INFO)) {
			onResRegisterSmsInfo(res, value);
		} else if (postId.equals(POST_OF_REGISTER_INFO)) {
			onResRegisterInfo(res, value);
		} else if (postId.equals(POST_OF_REGISTER)) {
			onResRegister(res, value);
		}
	}

	@Override
	public void run() {
		// Each round sleeps, posts one info request under the lock, waits for its reply, then
		// checks phone. An interrupted sleep breaks out and ends in the failure report below.
		for (int i = 0; i < MAX_REGISTER_INFO_RETRY_TIMES; i++) {
			try {
				Thread.sleep(REGISTER_INFO_RETRY_INTERVAL[i] * 1000);
			} catch (Exception ex) {
				ex.printStackTrace();
				break;
			}

			// The reply's signal waits for this lock, so it cannot come before the wait below.
			synchronized (reqId) {
				getRegisterInfo();

				/* wait for registerinfo ok */
				wait(-1);
			}

			if (phone != null) {
				return;
			}
		}

		// Reached only when all five polls left phone null or a sleep was interrupted; the failure
		// is reported on the main looper.
		MainLooperHandler.sharedHandler().performOnMainLooper(this,
				"getRegisterInfoTryTimes");
	}

	/**
	 * run names this method in a string passed to performOnMainLooper, so that string must change
	 * with the name.
	 */
	public void getRegisterInfoTryTimes() {
		onRegisterRes(false);
	}
}
