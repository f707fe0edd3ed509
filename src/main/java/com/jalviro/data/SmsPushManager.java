/*
 * Sends outgoing messages in two stages on a worker thread. putContent() collects messages in
 * cachedList. cacheSend() then either discards them, for SMS_UNSELECT, or moves them into
 * sendingList tagged with the chosen status and wakes the worker. The worker, started by start(),
 * takes one entry at a time and either sends it over the device SmsManager or posts it to the push
 * server, then reports the outcome through MySmsManager.sendResult(). stop() sets the flag, wakes
 * the worker and joins it.
 */
package com.jalviro.data;

import android.telephony.SmsManager;
import android.util.Log;

import com.jalviro.phone.PhoneManager;

import java.util.LinkedList;
import java.util.List;

public class SmsPushManager implements Runnable
{
	public static final byte SMS_UNSELECT = 0;
	public static final byte SMS_CONTINUE_SEND = 1;
	public static final byte SMS_SEND_USE_SYS = 2;
	
	/**
	 * Pairs a queued message with the status that cacheSend() chose for it, which decides the
	 * delivery route in sendCacheContent().
	 */
	public static class SmsCacheContent
	{
		public MySmsManager.SmsContent cachedContent;
		public byte status;
		public SmsCacheContent(MySmsManager.SmsContent sc, byte status)
		{
			this.cachedContent = sc;
			this.status = status;
		}
	}
	private static SmsPushManager manager = null;

	/**
	 * Also serves as the monitor through which cacheSend(), stop() and run() wait and notify.
	 */
	private LinkedList<SmsCacheContent> sendingList = new LinkedList<SmsCacheContent>();
	/**
	 * Guarded by this object's lock, since only the synchronized methods putContent() and
	 * cacheSend() touch it.
	 */
	private LinkedList<MySmsManager.SmsContent> cachedList = new LinkedList<MySmsManager.SmsContent>();
	private Thread sendThread;
	private boolean stopped;

	private SmsPushManager()
	{

	}

	public void start()
	{
		stopped = false;
		sendThread = new Thread(this);
		sendThread.start();
	}

	public void stop()
	{
		stopped = true;
		synchronized (sendingList)
		{
			sendingList.notify();
		}

		try
		{
			sendThread.join();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static synchronized SmsPushManager sharedManager()
	{
		if (manager == null)
		{
			manager = new SmsPushManager();
		}

		return manager;
	}

	public synchronized void putContent(MySmsManager.SmsContent sc)
	{
		cachedList.addLast(sc);
	}

	/**
	 * Takes this object's lock and then the sendingList lock, in that order; any other status
	 * moves every cached message over with that status.
	 */
	public synchronized void cacheSend(byte status)
	{
		if (status != SMS_UNSELECT)
		{
			synchronized (sendingList)
			{
				while (!cachedList.isEmpty())
				{
					SmsCacheContent scc = new SmsCacheContent(
							cachedList.removeFirst(), status);
					sendingList.addLast(scc);
				}

				if (!sendingList.isEmpty())
				{
					sendingList.notify();
				}
			}
		}
		else
		{
			Log.i("CALL", "cancel it");
			cachedList.clear();
		}
	}

	@Override
	public void run()
	{
		while (!stopped)
		{
			synchronized (sendingList)
			{
				// The worker waits only when the queue is empty, so entries added while it was
				// busy are handled without a new notify.
				if (sendingList.isEmpty())
				{
					try
					{
						sendingList.wait();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						break;
					}
				}

				if (!stopped)
				{
					SmsCacheContent sc = sendingList.removeFirst();
					// The send runs while the sendingList lock is held, so cacheSend() and stop()
					// block until the current message has been sent.
					sendCacheContent(sc);
				}
				else
				{
					break;
				}
			}
		}
	}

	private void sendCacheContent(SmsCacheContent content)
	{
		if (content.status == SMS_SEND_USE_SYS)
		{
			sendCacheContentUseSys(content.cachedContent);
		}
		else if (content.status == SMS_CONTINUE_SEND)
		{
			sendCacheContentToServer(content.cachedContent);
		}
	}

	private void sendCacheContentUseSys(MySmsManager.SmsContent smsContent)
	{
		SmsManager sm = SmsManager.getDefault();
		// Splits long text into parts that each fit one message; every part goes to the same
		// number.
		List<String> messages = sm.divideMessage(smsContent.content);

		Log.i("SMSM", "SEND[" + smsContent.phone + "]:" + smsContent.content
				+ " by sys sm:" + messages.size());

		for (String msg : messages)
		{
			// The sent and delivery intents are null, so the outcome is not observed and status 0
			// is reported afterwards.
			sm.sendTextMessage(smsContent.phone, null, msg, null, null);
		}

		smsContent.updateBy(0);

		MySmsManager.sharedManager().sendResult(smsContent, 0);
	}

	private void sendCacheContentToServer(MySmsManager.SmsContent smsContent)
	{
		LogManager.i("SMSX", "send cache content to server:%s",
				smsContent.phone);
		MySmsManager.sharedManager().resendSms(smsContent);

		// The request is URL-encoded, while the reply is decoded as base64 JSON in
		// getSendStatusFromResponse().
		HttpValue value = new HttpValue(HttpValue.VALUE_OF_URL_ENCODING);
		value.put("from_phone", MyInfoManager.sharedManager().phone);
		value.put("to_phone", smsContent.phone);
		value.put("token", PhoneManager.sharedManager().authenToken);
		value.put("sms_content", smsContent.content);

		String url = JalviRoConfig.sharedConfig().getSmsPushServer();
		HttpsClient.HttpResult response = new HttpsClient().post(url, value.toString());
		
		// The status is 0 on success and 4 otherwise, and it is passed to sendResult() in both
		// cases.
		int status = getSendStatusFromResponse(response);
		if (status == 0)
		{
			smsContent.updateBy(2);
		}
		
		MySmsManager.sharedManager().sendResult(smsContent, status);
	}

	private int getSendStatusFromResponse(HttpsClient.HttpResult response)
	{
		// Stays 4 for a null response, a non-zero transport reason, or any "result" other than 0,
		// including a missing one, which reads as -1.
		int ret = 4;
		
		if (response != null && response.reason == 0)
		{
			HttpValue values = new HttpValue(response, HttpValue.VALUE_OF_JSON_BASE64);
			int result = values.get("result", -1);
			if (result == 0)
			{
				ret = 0;
			}
		}
		
		return ret;
	}
}
