/*
 * Keeps the in-memory list of message threads, one PhoneSms per phone number, built by loadData
 * from DBSms and kept newest first as messages are added, sent, received and deleted. The
 * singleton registers for contact changes in its constructor and, once monitorSms runs, watches
 * the system sms provider through SmsObserver. Most edits of the list hold the manager's lock, and
 * each change ends in dataUpdated so listeners redraw. Only detailPhoneSms holds loaded messages.
 * SmsContent packs direction, channel, store and state into one int that DBSms stores as it is.
 */
package com.jalviro.data;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Telephony.Sms;
import android.util.DisplayMetrics;

import com.jalviro.phone.PhoneService;
import com.jalviro.ui.MainLooperHandler;
import com.jalviro.ui.SmsDetailActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * sms manager: one PhoneSms (thread) per phone, newest first, merged from the system sms
 * provider and the app's own table_sms
 */
public class MySmsManager extends DataManager implements DataNotification {
	/**
	 * Created on the first sharedManager call and kept for the life of the process.
	 */
	private static MySmsManager manager = null;
	/**
	 * Set once the content observer is registered, so monitorSms never registers it twice.
	 */
	private boolean bMonitorSms = false;
	/**
	 * the threads, newest first
	 */
	private List<PhoneSms> phoneSmsList = null;
	/**
	 * the thread shown by the detail screen, null when none
	 */
	public PhoneSms detailPhoneSms = null;
	/**
	 * A single listener; setSmsReaderListener replaces any earlier one. It is told on allread, and
	 * on the main looper when a new incoming message is notified.
	 */
	private SmsReaderListener readerListener = null;
	/**
	 * new incoming messages since the sms tab was last shown
	 */
	private int newSmsCount = 0;

	/**
	 * onAllRead runs on the thread that called allread; onNewSmsUnRead always runs on the main
	 * looper.
	 */
	public interface SmsReaderListener {
		void onAllRead();

		void onNewSmsUnRead();
	}

	/**
	 * sms content
	 */
	public static class SmsContent implements Comparable<SmsContent> {
		/**
		 * Width beyond which loadBitmap flags an image for scaling; setMaxBitmapWidth sets it to
		 * two thirds of the screen width.
		 */
		public static int maxBitmapWidth = 320;
		/**
		 * _id in table_sms, or the provider's _id for a system message
		 */
		public String id;
		public long smsTime;
		public String phone;
		public String content;
		public String name;
		/**
		 * 1:text,2:image,3:audio
		 */
		public byte type;
		/**
		 * Audio length in seconds, shown by getTimeLengthString.
		 */
		public int timeLength;
		public int current;
		public int total;
		public boolean read;
		/**
		 * Set by PhoneSms.updateDisplayTime or addSmsContent when at least DISPLAY_TIME_INTERVAL
		 * has passed since the message before.
		 */
		public boolean needDispalyTime;
		/**
		 * Set by loadBitmap each time the image is decoded.
		 */
		public boolean bmNeedsScale;
		/**
		 * 0:idle,1:paused,2:playing
		 */
		public byte audioStatus;
		/**
		 * status 0x${dir}${by}${store}${state}, one byte each
		 * dir,0:in,1:out
		 * by,0:sms,1:im,2:server
		 * store,0:system provider,1:table_sms
		 * state,0:ok,1:doing,2:timeout,3:remote fail,4:fail,5:draft,7:first part received
		 */
		private int status;
		/**
		 * Decoded lazily by loadBitmap; freed by recycle when the message is deleted or its thread
		 * is cleared.
		 */
		private Bitmap bitmap;

		/**
		 * Status 0 decodes as an incoming sms from the system provider in state ok, so callers set
		 * the status for anything else.
		 */
		public SmsContent() {
			// The id is given here because a media message is handed to G4PduManager before it
			// is added.
			id = "jalviro-sms-" + UUID.randomUUID().toString();
			phone = "";
			content = "";
			name = "";
			type = 1;
			status = 0;
		}

		public static void setMaxBitmapWidth(DisplayMetrics display) {
			// Multiplying before dividing keeps integer precision: 1080 pixels gives 720.
			maxBitmapWidth = display.widthPixels * 2 / 3;
		}

		/**
		 * Each field is masked to one byte, so a value above 255 loses its high bits instead of
		 * spilling into the next field.
		 */
		private static int makeStatus(int dir, int by, int store, int state) {
			// For example an outgoing IM in table_sms still sending is 0x01010101.
			return (dir & 0xFF) << 24 | (by & 0xFF) << 16 | (store & 0xFF) << 8 | (state & 0xFF);
		}

		private static int getDir(int status) {
			// The unsigned shift with the mask reads the byte back even when dir is 0x80 or more
			// and the int is negative.
			return status >>> 24 & 0xFF;
		}

		private static int getBy(int status) {
			return status >>> 16 & 0xFF;
		}

		private static int getStore(int status) {
			return status >>> 8 & 0xFF;
		}

		private static int getState(int status) {
			return status & 0xFF;
		}

		public void setContentStatus(int dir, int by, int store, int state) {
			status = makeStatus(dir, by, store, state);
		}

		/**
		 * status as stored by DBSms
		 */
		public void setContentStatus(long status) {
			// The narrowing cast keeps the low 32 bits, which hold all four fields.
			this.status = (int) status;
		}

		public int getStatus() {
			return status;
		}

		public void updateStatus(int state) {
			// Only the state byte changes; for example 0x01010101 with state 0 becomes 0x01010100.
			status = makeStatus(getDir(status), getBy(status), getStore(status), state);
		}

		public void updateBy(int by) {
			status = makeStatus(getDir(status), by, getStore(status), getState(status));
		}

		public boolean isSmsOut() {
			return getDir(status) == 1;
		}

		public boolean isSmsIn() {
			return getDir(status) == 0;
		}

		public boolean isSmsInSysDB() {
			return getStore(status) == 0;
		}

		public boolean isSmsBySys() {
			return getBy(status) == 0;
		}

		public boolean isSmsStatusSuccess() {
			return getState(status) == 0;
		}

		/**
		 * sending, or receiving from the first part on
		 */
		public boolean isSmsStatusDoing() {
			int state = getState(status);
			return state == 1 || state == 7;
		}

		public boolean isSmsRecving() {
			return isSmsIn() && isSmsStatusDoing();
		}

		public boolean isSmsFailRemote() {
			return getState(status) == 3;
		}

		/**
		 * a later part of an incoming message arrived; the first part (7) is not counted, so it
		 * redraws the lists
		 */
		public static boolean isStatusRecving(int status) {
			return getDir(status) == 0 && getState(status) == 1;
		}

		public static boolean isStatusBySip(int status) {
			return getBy(status) == 1;
		}

		public static boolean isStatusFail(int status) {
			int state = getState(status);
			// Timeout, remote fail and fail count as failures; ok, doing, draft and first part
			// received do not.
			return state == 2 || state == 3 || state == 4;
		}

		/**
		 * sets the phone without "+86" and the contact name
		 */
		public void setPhone(String phone) {
			// Only the "+86" prefix is stripped. A null phone is stored as null and passed on to
			// findPhoneContact by createName.
			if (phone != null && phone.startsWith("+86"))
				phone = phone.substring(3);
			this.phone = phone;
			createName();
		}

		public void createName() {
			// The name is cleared first, so a contact that has gone away leaves no old name.
			name = "";
			PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(phone, null);
			if (contact != null && contact.name != null)
				name = contact.name;
		}

		public boolean hasName() {
			return name != null && name.length() > 0;
		}

		/**
		 * image of an image message, content is its file; a bitmap wider than maxBitmapWidth
		 * needs scale
		 */
		public Bitmap loadBitmap() {
			// Only image messages are decoded. A recycled bitmap is decoded again from the file
			// path in content, and a file that cannot be decoded leaves bitmap null and
			// bmNeedsScale false.
			if (type == 2 && (bitmap == null || bitmap.isRecycled())) {
				bitmap = BitmapFactory.decodeFile(content);
				bmNeedsScale = bitmap != null && bitmap.getWidth() > maxBitmapWidth;
			}
			return bitmap;
		}

		private void recycle() {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		/**
		 * full: date and time; otherwise only the time for today and only the date before
		 */
		public String getSmsTime(boolean full) {
			// The same day is judged from local year, month and day. A message from this morning
			// shows "09:05"; one from yesterday shows only its month and day.
			Date today = new Date();
			Date smsDate = new Date(smsTime);
			SimpleDateFormat dateformat;
			if (full) {
				dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			} else if (today.getYear() == smsDate.getYear()
					&& today.getMonth() == smsDate.getMonth()
					&& today.getDate() == smsDate.getDate()) {
				dateformat = new SimpleDateFormat("HH:mm");
			} else {
				dateformat = new SimpleDateFormat("MM-dd");
			}
			return dateformat.format(smsDate);
		}

		/**
		 * audio length, timeLength is in seconds
		 */
		public String getTimeLengthString() {
			return timeLength + "秒";
		}

		@Override
		public int compareTo(SmsContent another) {
			// Older messages sort first.
			long cmp = smsTime - another.smsTime;
			// Only the sign of the long difference is returned, so far-apart times cannot overflow
			// an int result.
			return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
		}
	}

	/**
	 * the messages with one phone
	 */
	public static class PhoneSms {
		/**
		 * a time is shown above a message 5 minutes after the one before it
		 */
		private static final long DISPLAY_TIME_INTERVAL = 5 * 60 * 1000;
		public String phone;
		public String name;
		/**
		 * Taken from the contact when the thread is built, otherwise from DBSipNumber when
		 * loadSipNumber runs.
		 */
		public String sipNumber;
		/**
		 * loaded messages, oldest first
		 */
		public List<SmsContent> contents;
		/**
		 * True when the last load filled its whole batch, so older messages may remain.
		 */
		public boolean hasMore;
		/**
		 * Newest message of the thread, used to sort the threads. It is null for a thread with no
		 * message, which removeLastEmptyPhoneSms relies on.
		 */
		public SmsContent lastedSmsContent;
		/**
		 * Read and unread counters, kept in step by addSmsContent, allread and delSmsContent.
		 */
		public DBSms.ReadSMSNumber smsNumber;

		public PhoneSms(String phone) {
			// DBSms builds threads with its database open, so only the contacts in memory are
			// read here; DBSipNumber is read when the thread is shown.
			this.phone = phone;
			contents = new ArrayList<SmsContent>();
			hasMore = false;
			smsNumber = new DBSms.ReadSMSNumber();
			createName();
		}

		public void createName() {
			// The name is cleared, but sipNumber is only replaced when a contact is found, so a
			// number learned earlier stays.
			name = "";
			PhoneContact contact = PhoneContactManager.sharedManager().findPhoneContact(phone, null);
			if (contact != null) {
				if (contact.name != null)
					name = contact.name;
				sipNumber = contact.getSipNumber(phone);
			}
		}

		public boolean hasName() {
			return name != null && name.length() > 0;
		}

		public boolean hasSipNumber() {
			return sipNumber != null && sipNumber.length() > 0;
		}

		private void loadSipNumber() {
			// Skipped once a number is known, so DBSipNumber is read only until one is found.
			if (!hasSipNumber())
				sipNumber = DBSipNumber.sharedSipNumber().getSipNumber(phone);
		}

		/**
		 * loads up to n messages older than the first loaded one and puts them in front
		 *
		 * @return position of the message that was first, counting the "more" row
		 */
		public int load(int n) {
			// The oldest loaded message marks where to continue; null asks DBSms for the newest
			// ones.
			SmsContent first = contents.isEmpty() ? null : contents.get(0);
			List<SmsContent> older = DBSms.sharedSMS().getSmsListByPhone(phone, n, first);
			contents.addAll(0, older);
			// A full batch may mean more remain: with n 20, a result of 20 sets hasMore, and a
			// result of 7 clears it.
			hasMore = older.size() >= n;
			updateDisplayTime();
			// 20 older messages with more left returns 21, since the "more" row sits above them; 7
			// with none left returns 7.
			return older.size() + (hasMore ? 1 : 0);
		}

		private void updateDisplayTime() {
			// lastTime starts at 0, so the first loaded message always shows its time.
			long lastTime = 0;
			for (SmsContent c : contents) {
				c.needDispalyTime = c.smsTime - lastTime >= DISPLAY_TIME_INTERVAL;
				lastTime = c.smsTime;
			}
		}

		public void recycle() {
			// Frees the bitmaps before dropping the messages; the thread itself stays in the list.
			for (SmsContent c : contents) {
				c.recycle();
			}
			contents.clear();
			hasMore = false;
		}
	}

	private MySmsManager() {
		super(DATA_SMS);
		initialized = false;
		phoneSmsList = new ArrayList<PhoneSms>();
		// Registers for contact changes, which arrive in dataRefreshed.
		PhoneContactManager.sharedManager().addListener(this);
	}

	/**
	 * Synchronized so two threads cannot create two managers.
	 */
	public static synchronized MySmsManager sharedManager() {
		if (manager == null) {
			manager = new MySmsManager();
		}
		return manager;
	}

	/**
	 * monitor the system sms provider and load the threads
	 */
	public void monitorSms() {
		// Registers once, and only when PhoneService exists.
		if (!bMonitorSms && PhoneService.getPhoneService() != null) {
			ContentResolver cr = PhoneService.getPhoneService().getContentResolver();
			// true also reports changes under child URIs of the sms provider.
			cr.registerContentObserver(Sms.CONTENT_URI, true, SmsObserver.sharedSmsObserver());
			startMonitor();
			bMonitorSms = true;
		}
		// The threads are reloaded on every call, even when monitoring has already started.
		reloadData();
	}

	@Override
	protected void loadData() {
		Map<String, PhoneSms> smsMap = DBSms.sharedSMS().getLastestSmsMap();
		List<PhoneSms> list = new ArrayList<PhoneSms>(smsMap.values());
		// Compares rhs to lhs, so the newest last message comes first. Every thread from the map
		// must have a lastedSmsContent, or the comparison throws a NullPointerException.
		Collections.sort(list, new Comparator<PhoneSms>() {
			@Override
			public int compare(PhoneSms lhs, PhoneSms rhs) {
				return rhs.lastedSmsContent.compareTo(lhs.lastedSmsContent);
			}
		});
		// The shown thread is replaced by its reloaded one, which the detail screen takes when
		// it is told with no content.
		PhoneSms oldDetail = detailPhoneSms;
		if (oldDetail != null) {
			PhoneSms detail = findPhoneSms(list, oldDetail.phone);
			if (detail == null) {
				// A shown thread with no rows left in the database is kept and placed first.
				detail = new PhoneSms(oldDetail.phone);
				list.add(0, detail);
			}
			detail.loadSipNumber();
			// Loads at least as many messages as were shown: with 45 shown, 45 are loaded unless
			// the batch size is larger.
			detail.load(Math.max(oldDetail.contents.size(), SmsDetailActivity.LOAD_MAX_PER_TIME));
			detailPhoneSms = detail;
		}
		LogManager.i("SMSX", "load sms threads:%d", list.size());
		// The list is swapped in whole after the detail thread is settled, so readers see either
		// the old list or the new one.
		phoneSmsList = list;
	}

	/**
	 * the shown thread first, as it can be left out of a reloaded list
	 */
	private PhoneSms findThread(String phone) {
		// Read once into a local because the field can be changed from another thread.
		PhoneSms detail = detailPhoneSms;
		if (detail != null && detail.phone.equals(phone))
			return detail;
		return findPhoneSms(phoneSmsList, phone);
	}

	private static PhoneSms findPhoneSms(List<PhoneSms> list, String phone) {
		for (PhoneSms p : list) {
			if (p.phone.equals(phone))
				return p;
		}
		return null;
	}

	public int getSmsCount() {
		return phoneSmsList.size();
	}

	public PhoneSms getPhoneSms(int idx) {
		// An out-of-range index gives null rather than throwing, which showDetail(-1) uses to
		// clear the detail thread.
		return idx < 0 || idx >= phoneSmsList.size() ? null : phoneSmsList.get(idx);
	}

	/**
	 * delete the thread in index with its media files
	 */
	public synchronized void delPhoneSms(int idx) {
		PhoneSms phoneSms = getPhoneSms(idx);
		if (phoneSms == null)
			return;
		// The media paths are read from the rows, so they must be listed before the rows are
		// deleted.
		List<String> files = DBSms.sharedSMS().getContentOfAudioOrImageInSms(phoneSms.phone);
		for (String f : files) {
			new File(f).delete();
		}
		SmsObserver.sharedSmsObserver().lastOperationTime = new Date();
		DBSms.sharedSMS().delSmsContentByPhone(phoneSms.phone);
		phoneSmsList.remove(phoneSms);
		LogManager.i("SMSX", "delete sms of phone:%s", phoneSms.phone);
	}

	/**
	 * index of the only thread with unread messages, -1 when none or more
	 */
	public int getUnReadPhoneOneIndex() {
		// With unread messages only in thread 2 the result is 2; with unread in threads 2 and 5 it
		// returns -1 as soon as 5 is reached.
		int index = -1;
		for (int i = 0; i < phoneSmsList.size(); i++) {
			if (phoneSmsList.get(i).smsNumber.unreadNumber > 0) {
				if (index >= 0)
					return -1;
				index = i;
			}
		}
		return index;
	}

	public void clearUnRead() {
		newSmsCount = 0;
	}

	/**
	 * mark the detail thread read
	 */
	public void allread() {
		PhoneSms phoneSms = detailPhoneSms;
		if (phoneSms != null) {
			SmsObserver.sharedSmsObserver().lastOperationTime = new Date();
			DBSms.sharedSMS().setSmsContentReadByPhone(phoneSms.phone);
			// Unread messages move to read, so the thread's total stays the same.
			phoneSms.smsNumber.readNumber += phoneSms.smsNumber.unreadNumber;
			phoneSms.smsNumber.unreadNumber = 0;
			for (SmsContent c : phoneSms.contents) {
				c.read = true;
			}
			// The thread's last message can be a different object from the loaded copy, so it is
			// marked as well.
			if (phoneSms.lastedSmsContent != null)
				phoneSms.lastedSmsContent.read = true;
		}
		// The listener is told even when no thread is shown.
		if (readerListener != null)
			readerListener.onAllRead();
	}

	/**
	 * -1 clears the detail thread
	 */
	public void showDetail(int idx) {
		PhoneSms phoneSms = getPhoneSms(idx);
		if (phoneSms != null)
			phoneSms.loadSipNumber();
		// An out-of-range index stores null, clearing the detail thread.
		detailPhoneSms = phoneSms;
	}

	public void showDetail(String phone) {
		// Does not load messages; a phone with no thread gets a new empty one placed first.
		detailPhoneSms = addPhoneSms(phone, false);
	}

	/**
	 * find the thread of the phone, or add an empty one in front
	 */
	public synchronized PhoneSms addPhoneSms(String phone, boolean load) {
		PhoneSms phoneSms = findPhoneSms(phoneSmsList, phone);
		if (phoneSms == null) {
			phoneSms = new PhoneSms(phone);
			// An empty thread stays in front until a message arrives, or until
			// removeLastEmptyPhoneSms takes it out.
			phoneSmsList.add(0, phoneSms);
		}
		phoneSms.loadSipNumber();
		if (load)
			phoneSms.load(SmsDetailActivity.LOAD_MAX_PER_TIME);
		return phoneSms;
	}

	/**
	 * remove the thread of the phone if it has no message
	 */
	public synchronized void removeLastEmptyPhoneSms(String phone) {
		PhoneSms phoneSms = findPhoneSms(phoneSmsList, phone);
		if (phoneSms != null && phoneSms.lastedSmsContent == null)
			phoneSmsList.remove(phoneSms);
	}

	/**
	 * add a message to its thread, which moves to the front
	 *
	 * @param save      save it to table_sms
	 * @param notifyNew a new incoming message is notified
	 */
	public void addSmsContent(final SmsContent content, boolean save, boolean notifyNew) {
		// The database write happens before the lock is taken, so it does not hold the manager.
		if (save)
			DBSms.sharedSMS().saveSmsContent(content);
		synchronized (this) {
			// A thread that is not found is created here; either way it is put back at index 0.
			PhoneSms phoneSms = findThread(content.phone);
			if (phoneSms == null)
				phoneSms = new PhoneSms(content.phone);
			else
				phoneSmsList.remove(phoneSms);
			phoneSmsList.add(0, phoneSms);
			phoneSms.lastedSmsContent = content;
			if (content.read)
				phoneSms.smsNumber.readNumber++;
			else
				phoneSms.smsNumber.unreadNumber++;
			// Only the shown thread holds loaded messages.
			if (phoneSms == detailPhoneSms) {
				List<SmsContent> contents = phoneSms.contents;
				// If the last loaded message is at 10:00, a new one at 10:04 shows no time and one
				// at 10:06 does.
				content.needDispalyTime = contents.isEmpty()
						|| content.smsTime - contents.get(contents.size() - 1).smsTime >= PhoneSms.DISPLAY_TIME_INTERVAL;
				contents.add(content);
			}
		}
		LogManager.i("SMSX", "add sms,phone:%s,id:%s,status:%08X", content.phone, content.id, content.getStatus());
		// Each new incoming message counts; a batch notifies once, with its last.
		if (content.isSmsIn())
			newSmsCount++;
		if (notifyNew && content.isSmsIn()) {
			// Copied for the posted runnable, so later increments do not change this
			// notification's count.
			final int count = newSmsCount;
			MainLooperHandler.sharedHandler().post(new Runnable() {
				public void run() {
					MyAudioManager.sharedManager().startSmsNotify();
					// No notification while the sms tab is shown in front.
					if (!SmsNotification.smsUISelected || !SmsNotification.isAppOnForeground()) {
						String from = content.hasName() ? content.name : content.phone;
						// A text message shows its body; any other type shows a fixed media label.
						SmsNotification.smsNotify(from + ":" + (content.type == 1 ? content.content : "多媒体信息"), count);
					}
					if (readerListener != null)
						readerListener.onNewSmsUnRead();
				}
			});
		}
		// Listeners are told of every add, incoming or outgoing, after the counters are updated.
		dataUpdated(content, content.getStatus(), true);
	}

	/**
	 * result 0:ok,2:timeout,3:remote fail,4:fail
	 */
	public void sendResult(SmsContent content, int result) {
		// Only the state byte is overwritten; direction, channel and store are kept.
		content.updateStatus(result);
		DBSms.sharedSMS().updateDBSmsStatus(content.id, content.getStatus());
		LogManager.i("SMSX", "send result,id:%s,status:%08X", content.id, content.getStatus());
		dataUpdated(content, content.getStatus(), true);
	}

	/**
	 * result of a message known only by its id
	 */
	public void sendResult(String phone, String id, int by, int result) {
		SmsContent found = null;
		synchronized (this) {
			PhoneSms phoneSms = findThread(phone);
			if (phoneSms != null) {
				// The thread's last message can be another object with the same id.
				List<SmsContent> list = new ArrayList<SmsContent>(phoneSms.contents);
				// lastedSmsContent can be null, which the loop skips.
				list.add(phoneSms.lastedSmsContent);
				// Every match is updated, not just the first, since the same id can appear twice
				// in this list.
				for (SmsContent c : list) {
					if (c != null && c.id.equals(id)) {
						c.updateBy(by);
						c.updateStatus(result);
						found = c;
					}
				}
			}
		}
		if (found == null) {
			// Not loaded: an outgoing message in table_sms.
			found = new SmsContent();
			found.id = id;
			found.phone = phone;
			// Direction out and store table_sms, so updateDBSmsStatus finds the row by its id.
			found.setContentStatus(1, by, 1, result);
		}
		// Goes through the other sendResult, which saves the status and notifies listeners.
		sendResult(found, result);
	}

	/**
	 * an incoming media message is complete or failed; a message not added yet is added
	 */
	public void recvResult(SmsContent content, boolean success) {
		content.updateStatus(success ? 0 : 4);
		PhoneSms phoneSms = findThread(content.phone);
		// SmsContent does not override equals, so contains compares objects. A message not yet
		// held by its thread is added, saved and notified as a new one.
		if (phoneSms == null || phoneSms.lastedSmsContent != content && !phoneSms.contents.contains(content)) {
			addSmsContent(content, true, true);
			return;
		}
		// Already held: it is only saved and redrawn, and the counters stay unchanged.
		DBSms.sharedSMS().saveSmsContent(content);
		dataUpdated(content, content.getStatus(), true);
	}

	/**
	 * progress of an incoming media message
	 */
	public void contentUpdate(SmsContent content) {
		dataUpdated(content, content.getStatus(), true);
	}

	/**
	 * the message is being sent again
	 */
	public void resendSms(SmsContent content) {
		// The state goes back to 1 (doing) while direction, channel and store are kept.
		content.updateStatus(1);
		DBSms.sharedSMS().updateDBSmsStatus(content.id, content.getStatus());
		dataUpdated(content, content.getStatus(), true);
	}

	/**
	 * delete the loaded message in pos of the phone's thread
	 */
	public synchronized void delSmsContent(String phone, int pos) {
		PhoneSms phoneSms = findThread(phone);
		// Positions out of range and unknown phones are ignored.
		if (phoneSms == null || pos < 0 || pos >= phoneSms.contents.size())
			return;
		SmsContent content = phoneSms.contents.remove(pos);
		// Only media messages in table_sms have a file path in content, so only they delete a
		// file.
		if (content.type != 1 && !content.isSmsInSysDB())
			new File(content.content).delete();
		if (content.isSmsInSysDB())
			SmsObserver.sharedSmsObserver().lastOperationTime = new Date();
		DBSms.sharedSMS().delSmsContent(content);
		if (content.read)
			phoneSms.smsNumber.readNumber--;
		else
			phoneSms.smsNumber.unreadNumber--;
		// Compared by id because the last message can be another object. It falls back to the
		// newest loaded message, or to null when none are left.
		if (phoneSms.lastedSmsContent != null && phoneSms.lastedSmsContent.id.equals(content.id))
			phoneSms.lastedSmsContent = phoneSms.contents.isEmpty() ? null
					: phoneSms.contents.get(phoneSms.contents.size() - 1);
		// The bitmap is freed once the message is out of the thread.
		content.recycle();
	}

	public void setSmsReaderListener(SmsReaderListener listener) {
		readerListener = listener;
	}

	/**
	 * names the threads again when the phone contacts changed
	 */
	@Override
	public synchronized void dataRefreshed(byte dataType, Object data, int status, boolean initialized) {
		// Only contact changes are handled; other data types are ignored.
		if (dataType == DATA_CONTACTS) {
			for (PhoneSms p : phoneSmsList) {
				p.createName();
				if (p.lastedSmsContent != null)
					p.lastedSmsContent.createName();
			}
			// A message of no thread redraws the sms tab; no content would tell the detail screen
			// that its thread was replaced.
			dataUpdated(new SmsContent(), 0, false);
		}
	}
}
