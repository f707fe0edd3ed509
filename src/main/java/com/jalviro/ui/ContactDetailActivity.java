/*
 * Shows one phone contact, found by the "contact_id" extra, and optionally one call record given
 * by the "recordIndex" extra. The screen holds the name, the photo, one row per phone number and
 * buttons for system SMS, free message and invite. Which buttons appear depends on SIM readiness,
 * whether the contact is a JalviRo user or the service contact, and whether it has a mobile
 * number. The activity registers with PhoneContactManager in onCreate and unregisters in
 * onDestroy; between the two, dataRefreshed swaps in an updated contact with the same id. onResume
 * rebuilds the screen each time. Clicks open the SMS screen, start calls through CallManager, edit
 * the contact in the system contacts app or open help pages.
 */
package com.jalviro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.CallManager;
import com.jalviro.data.CallRecord;
import com.jalviro.data.CallRecordManager;
import com.jalviro.data.DataNotification;
import com.jalviro.data.MySmsManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.data.Statistics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactDetailActivity extends BackActivity implements
		View.OnClickListener, DataNotification, android.content.DialogInterface.OnClickListener {

	/**
	 * UI id for the edit request; it is packed with 101 by TabContentUI.getRequestCode and
	 * unpacked with getUIId in onActivityResult.
	 */
	private static final int TOP_EDIT_CONTACT = 101;

	/**
	 * Null when no contact matched the id; most helpers check for that before using it.
	 */
	private PhoneContact contact;
	/**
	 * Owned by this activity: recycled before it is replaced and again in onDestroy.
	 */
	private Bitmap contactPhoto;
	/**
	 * Index of the call record to show, or -1 when the screen was not opened from a record.
	 */
	private int recordIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contact_detail);
		this.onInitialize();
		// The result stays canceled unless a call result reports one of the no-money codes.
		setResult(RESULT_CANCELED);
		long contactId = getIntent().getLongExtra("contact_id", 0);
		contact = PhoneContactManager.sharedManager().findPhoneContact(
				contactId);
		PhoneContactManager.sharedManager().addListener(this);
		contactPhoto = null;
		// Must run before initContactDetail and initHelpOf, because both read recordIndex.
		recordIndex = showOrHideCallRecord();
		initContactDetail();
		initHelpOf();
	}
	
	/**
	 * Each id here has its own case in onClick, which opens the matching help page.
	 */
	private static final int [] HELP_IDS = {
		R.id.helpOfDialAndCR,
		R.id.helpOfContact,
		R.id.helpOfMessage,
		R.id.helpOfCharge,
		R.id.helpOfBankCharge,
		R.id.helpOfAlipayCharge
	};
	
	private void initHelpOf() {
		// The help panel appears only for the service contact when no call record is shown.
		if (contactIsJalviRoService() && (this.recordIndex < 0)) {
			View helpLayout = findViewById(R.id.helpOfJalviroContact);
			if (helpLayout != null) {
				helpLayout.setVisibility(View.VISIBLE);			
				for (int i = 0; i < HELP_IDS.length; i++) {
					View v = findViewById(HELP_IDS[i]);
					if (v != null) {
						v.setOnClickListener(this);
					}
				}				
			}
		}
	}
	
	private void initContactDetail() {
		// SIM state is read once and shared by all three button preparers.
		boolean simReady = CallManager.isSimReady(this);
		prepareSMButton(simReady);
		prepareFreeMButton(simReady);
		prepareInviteButton(simReady);
		setContactName();
		setTopEditListener();
		setContactImage();
		// 建立组
		createPhoneGroup();
		// A record index with no matching record skips the call group silently.
		if (recordIndex >= 0) {
			CallRecord cr = CallRecordManager.sharedManager().getCallRecord(
					recordIndex);
			if (cr != null)
				createCRGroup(cr);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onCreate and the first onResume both build the screen; the phone and call containers are
		// cleared before they are refilled, so rows are not duplicated.
		this.initContactDetail();
	}

	private void prepareInviteButton(boolean simReady) { // 好友或者 JalviroService
		View layout = findViewById(R.id.layoutInviteContact);
		if (layout != null) {
			// Hidden when there is no SIM, when opened from a call record, when the contact
			// already uses JalviRo, or when there is no mobile number. The service contact skips the
			// last two rules.
			if (!simReady || (recordIndex >= 0)
					|| (contactIsJalviroUser() && (!contactIsJalviRoService()))
					|| (contactNoMobilePhone() && (!contactIsJalviRoService()))) {
				layout.setVisibility(View.GONE);
			} else {
				// For the service contact the invite tip is hidden and the button becomes a
				// feedback button.
				if (contactIsJalviRoService()) {
					View inviteTip = findViewById(R.id.inviteContactTip);
					if (inviteTip != null)
						inviteTip.setVisibility(View.GONE);
				}
				Button button = (Button) findViewById(R.id.btnInviteContact);
				if (button != null) {
					button.setOnClickListener(this);
					int id = R.string.invite_contact_for_free;
					if (contactIsJalviRoService()) {
						id = R.string.send_feedback_to_server;
					}
					// The invite present from the config is passed as a format argument to
					// whichever caption string was chosen.
					String caption = getResources().getString(id,
							JalviRoConfig.sharedConfig().getInvitePresent());
					if (caption != null) {
						button.setText(caption);
					}
				}
			}
		}
	}

	private void startFeedBack() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}

	private void onInviteContact() {
		if (this.contactIsJalviRoService()) {
			this.startFeedBack(); // jalviRoService fake 的 好友联系的动作
		} else {
			this.startInvite();
		}
	}

	private boolean contactNoMobilePhone() {
		// A null contact has no mobile either, so a contact that was not found hides the invite
		// button.
		return (this.contact == null) || (this.contact.mobilePhone() == null);
	}

	private boolean contactIsJalviroUser() {
		return this.contact == null ? false : this.contact.isJalviRoUser();
	}

	private boolean contactIsJalviRoService() {
		return this.contact == null ? false : this.contact
				.isJalviRoServiceContact();
	}

	private void prepareSMButton(boolean simReady) {
		View view = findViewById(R.id.contactSendSM);
		if (view != null) {
			// System SMS needs a ready SIM, a found contact and a mobile number.
			if (!simReady || (contact == null) || (contact.mobilePhone() == null)) {
				view.setVisibility(View.GONE);
			} else {
				view.setOnClickListener(this);
			}
		}
	}

	private void prepareFreeMButton(boolean simReady) {
		View view = findViewById(R.id.contactSendFree);
		if (view != null) {
			// Unlike the SMS button, this one stays for the service contact even when it has no
			// mobile number.
			if (!simReady
					|| (contact == null)
					|| ((contact.mobilePhone() == null) && !contact
							.isJalviRoServiceContact())) {
				view.setVisibility(View.GONE);
			} else {
				// The label is checked in this order: service contact first, then JalviRo user,
				// and otherwise an invitation to use the app together.
				if (contactIsJalviRoService()) {
					((TextView) view).setText(R.string.send_consulx_message);
				} else if (this.contactIsJalviroUser()) {
					((TextView) view).setText(R.string.send_free_message);
				} else {
					((TextView) view).setText(R.string.use_jalviro_together);
				}
				view.setOnClickListener(this);
			}
		}
	}

	private void onSMCommand() {
		if (contact != null) {
			String phone = contact.mobilePhone();
			if (phone != null) {
				this.startIM(phone, SmsDetailActivity.SEND_USE_SYS);
			}
		}
	}
	
	/**
	 * Does nothing when the service contact or its top phone is null.
	 */
	public static void startContactServiceIM(Context context) {
		if (PhoneContactManager.sharedManager().jalviroServiceContact != null) {
			String phone = PhoneContactManager.sharedManager().jalviroServiceContact.topPhone();
			if (phone != null) {
				ContactDetailActivity.startIMContact(context, phone, SmsDetailActivity.SEND_USE_SIP);
			}
		}
	}

	private void onFreeMCommand() {
		if (contact != null) {
			// With no JalviRo number, the free-message button becomes an invite.
			String phone = contact.getJalviroPhone();
			if (phone == null) {
				startInvite();
			} else {
				startIM(phone, SmsDetailActivity.SEND_USE_SIP);
			}
		}
	}

	public static void startInviteContact(Context context,long inviteId,String phone) {
		String url = JalviRoConfig.sharedConfig().getDownloadServer();
		// The message is the recommendation text with the download server address appended
		// directly.
		String sms = context.getResources()
				.getString(R.string.recommend_sms) + url;
		Intent intent = new Intent(context, SmsDetailActivity.class);
		intent.putExtra("jalviro_recommend", sms);
		// The contact id is sent only when it is zero or more, and the phone only when it is
		// non-null; the recommendation is counted after the SMS screen starts.
		if (inviteId >= 0) {
			intent.putExtra("invite_contact_id", inviteId);
		}
		if (phone != null) {
			intent.putExtra("invite_phone", phone);
		}
		context.startActivity(intent);
		Statistics.recommend(context);
	}
	
	private void startInvite() {
		// Reached only through buttons that stay hidden for a null contact; nothing happens, and
		// the screen stays open, when there is no mobile number.
		String phone = contact.mobilePhone();
		if (phone != null) {
			ContactDetailActivity.startInviteContact(this, this.contact.id, phone);
			finish();
		}
	}

	public static void startIMContact(Context context,String phone,byte sendBy) {
		if (phone != null) {
			// The phone is registered with MySmsManager before the conversation screen opens.
			MySmsManager.sharedManager().addPhoneSms(phone, false);
			Intent intent = new Intent(context, SmsDetailActivity.class);
			intent.putExtra("send_by", sendBy);
			intent.putExtra("phone_sms_phone", phone);
			context.startActivity(intent);
		}
	}
	
	private void startIM(String phone, byte sendBy) {
		ContactDetailActivity.startIMContact(this, phone, sendBy); 
		// The detail screen closes after handing off to the conversation.
		finish();
	}

	private void setContactImage() {
		if (contact != null) {
			ImageView view = (ImageView) findViewById(R.id.contactImage);
			if (contact.isJalviRoServiceContact()) {
				view.setImageResource(R.drawable.customer_service);
			} else {
				// This method runs again on resume and on refresh, so the previous photo is
				// recycled before it is replaced.
				if (contactPhoto != null)
					contactPhoto.recycle();
				contactPhoto = PhoneContactManager.sharedManager()
						.getContactPhoto(contact);
				if (view != null) {
					if (contactPhoto != null) {
						view.setImageBitmap(contactPhoto);
					} else {
						view.setImageBitmap(null);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (contactPhoto != null) {
			contactPhoto.recycle();
		}
		contactPhoto = null;
		PhoneContactManager.sharedManager().rmvListener(this);
		super.onDestroy();
	}

	private void setTopEditListener() {
		View v = this.findViewById(R.id.topEditContact);
		if ((this.contact == null) || this.contact.isJalviRoServiceContact()) {
			v.setVisibility(View.INVISIBLE);
		} else {
			if (v != null)
				v.setOnClickListener(this);
		}
	}

	private void setContactName() {
		if (contact != null) {
			TextView userName = (TextView) findViewById(R.id.userName);
			if (userName != null) {
				userName.setText(contact.name);
			}
		}
	}

	/**
	 * Background follows the row's position: the first row is top, or single when it is the only
	 * row; the last is bottom; the rest are middle. For example, max 3 gives top, middle, bottom.
	 * The tag carries the number for onClick.
	 */
	private void setLeftBg(View view, final String phone, int index, int max) {
		ViewGroup g = ((ViewGroup) view);
		View v = g.findViewById(R.id.layoutDetailUserPhone);
		if (v != null) {
			v.setOnClickListener(this);
			v.setTag(phone);
			if (index == 0) {
				if (max == 1) {
					v.setBackgroundResource(R.drawable.items_single_bg_left);
				} else {
					v.setBackgroundResource(R.drawable.items_top_bg_left);
				}
			} else if (index == max - 1) {
				v.setBackgroundResource(R.drawable.items_bottom_bg_left);
			} else {
				v.setBackgroundResource(R.drawable.items_middle_bg_left);
			}
		}
	}

	private void setRightBg(View view, int index, int max) {
		ViewGroup g = ((ViewGroup) view);
		View v = g.findViewById(R.id.contactJalviroBtn);
		if (v != null) {
			if (index == 0) {
				if (max == 1) {
					v.setBackgroundResource(R.drawable.items_single_bg_right);
				} else {
					v.setBackgroundResource(R.drawable.items_top_bg_right);
				}
			} else if (index == max - 1) {
				v.setBackgroundResource(R.drawable.items_bottom_bg_right);
			} else {
				v.setBackgroundResource(R.drawable.items_middle_bg_right);
			}
		}
	}

	private View createPhoneView(String type, String phone, int index, int max) {
		// Phone Type, Phone Number, Button 三部分
		View view = getLayoutInflater().inflate(
				R.layout.layout_contact_detail_phone, null);

		// 设置背景 Top, Middle, Bottom,
		setLeftBg(view, phone, index, max);
		setRightBg(view, index, max);

		// 设置名字等
		ViewGroup g = ((ViewGroup) view);
		TextView typeView = (TextView) g.findViewById(R.id.userPhoneType);
		typeView.setText(type);
		TextView phoneView = (TextView) g.findViewById(R.id.userPhoneNumber);
		// The service contact shows its service time range instead of the number, while the tags
		// still carry the real number for calling.
		if (contactIsJalviRoService()) {
			phoneView.setText(CallManager.getJalviRoServiceTimeRange());
		} else {
			phoneView.setText(phone);
		}
		phoneView.setTag(phone);
		ImageButton b = (ImageButton) g.findViewById(R.id.contactJalviroBtn);
		b.setTag(phone);
		b.setOnClickListener(this);
		return view;
	}

	private void createCRGroup(CallRecord callRecord) {
		View view = getLayoutInflater().inflate(
				R.layout.layout_contact_detail_call, null);
		ViewGroup group = (ViewGroup) findViewById(R.id.layoutContactCall);
		group.removeAllViews();
		group.addView(view);
		ViewGroup g = ((ViewGroup) view);
		g.setBackgroundResource(R.drawable.personal_setting_bg);
		// 呼叫类型
		ImageView typeImage = (ImageView) g
				.findViewById(R.id.contactCallTypeImage);
		typeImage.setBackgroundResource(callRecord.getTypeImage());
		// 电话号
		TextView phoneView = (TextView) g.findViewById(R.id.contactCallNumber);
		phoneView.setText(callRecord.phoneNumber);
		// Day as MM-dd and time as HH:mm, both taken from beginTime in milliseconds and formatted
		// with the default locale.
		SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd");
		Date date = new Date();
		date.setTime(callRecord.beginTime);
		// 呼叫日
		TextView dayView = (TextView) g.findViewById(R.id.contactCallDay);
		dayView.setText(dateformat.format(date));
		// 地方和呼叫时长
		TextView tipView = (TextView) g.findViewById(R.id.contactCallTip);
		StringBuffer buffer = new StringBuffer();
		// The location and the duration text are joined with no separator.
		buffer.append(callRecord.userLocation);
		buffer.append(callRecord.getTimeLengthString());
		tipView.setText(buffer.toString());
		// 呼叫时间
		TextView timeView = (TextView) g.findViewById(R.id.contactCallTime);
		SimpleDateFormat dateformat1 = new SimpleDateFormat("HH:mm");
		timeView.setText(dateformat1.format(date));
	}

	private void createPhoneGroup() {
		if (contact != null) {
			ViewGroup v = (ViewGroup) findViewById(R.id.layoutContactPhone);
			if (v != null) {
				v.removeAllViews();
				// 添加各种电话组
				int maxPhone = contact.phoneCount();
				Log.i("Main", "Create Phone Group:" + maxPhone);
				for (int i = 0; i < maxPhone; i++) {
					PhoneContact.PhoneNumberAndType phone = contact
							.getPhoneAndType(i);
					View phoneView = createPhoneView(PhoneContactManager
							.getTypeString(phone.type), phone.phoneNumber, i,
							maxPhone);
					v.addView(phoneView);
				}
			}
		}
	}

	private void editContacts() {
		if (contact != null) {
			Log.i("Main", "Edit Contact:" + contact.id);
			Intent intent = new Intent(Intent.ACTION_EDIT, Uri
					.parse("content://com.android.contacts/contacts/"
							+ contact.id));
			startActivityForResult(intent, TabContentUI.getRequestCode(
					101, TOP_EDIT_CONTACT));
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.contactSendSM: {
			this.onSMCommand();
			break;
		}
		case R.id.contactSendFree: {
			this.onFreeMCommand();
			break;
		}
		case R.id.btnInviteContact: {
			this.onInviteContact();
			break;
		}
		case R.id.contactJalviroBtn:
		case R.id.layoutDetailUserPhone: {
			// The tag is the raw number set when the row was built. A service number is called
			// directly; any other number is stored in PhoneDataManager before the user picks a
			// call type.
			String number = (String) view.getTag();
			if (PhoneContactManager.sharedManager().isJalviRoServiceContact(
					number)) {
				CallManager
						.callJalviRoServiceContact(this, number, true, true);
			} else {
				PhoneDataManager.sharedManager().callNumber = number;
				CallManager.selectCallType(this, CallManager.CALL_TYPE_SYS_CALL);
			}
			break;
		}
		case R.id.topEditContact: {
			this.editContacts();
		}
			break;
		
		case R.id.helpOfDialAndCR:
			HelpActivity.startMe(this, MainActivity.CONTENT_OF_DIAL, -1);
			break;
		
		case R.id.helpOfContact:
			HelpActivity.startMe(this, MainActivity.CONTENT_OF_CONTACT, -1);
			break;
		case R.id.helpOfMessage:
			HelpActivity.startMe(this, MainActivity.CONTENT_OF_SMS, -1);
			break;
		case R.id.helpOfCharge:
			HelpActivity.startMe(this, MainActivity.CONTENT_OF_RECHARGE, -1);
			break;
		case R.id.helpOfBankCharge:
			HelpActivity.startMe(this, 10, R.string.bank_card_tutorials_title);
			break;
		case R.id.helpOfAlipayCharge:
			HelpActivity.startMe(this, 11, R.string.alipay_tutorials_title);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Call-type selection and call results belong to CallManager; any other code is decoded to
		// find the edit request.
		if (CallManager.isCallTypeSelected(requestCode)) { // phone type
			CallManager.callTypeSelected(this, resultCode);
		} else if (CallManager.isCallResult(requestCode)) {
			CallManager.onCallResult();
			// The no-money results are handed back to the caller, and the screen closes.
			if ((resultCode == CallActivity.CALL_NO_MONEY_CHARGE)
					|| (resultCode == CallActivity.CALL_NO_MONEY_QUERY)) {
				this.setResult(resultCode);
				finish();
			}
		} else {
			int request = TabContentUI.getUIId(requestCode);
			if (request == TOP_EDIT_CONTACT) {
				this.onUpdateResult(data);
			}
		}
	}

	private void onUpdateResult(Intent data) {
		// No returned data is treated as a cancelled edit; returned data with a known contact
		// makes the manager reload it by id.
		if (data == null) {
			Log.i("ContactDetail", "user cancel edit");
		} else {
			Uri contactData = data.getData();
			if ((contactData != null) && (contact != null)) {
				PhoneContactManager.sharedManager().reloadContact(
						contact.id);
			}
		}
	}
	
	private int showOrHideCallRecord() {
		View v = findViewById(R.id.layoutContactCall);
		// Defaults to -1 when the extra is absent, which hides the call section.
		int recordIndex = getIntent().getIntExtra("recordIndex", -1);
		if (recordIndex >= 0) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
		return recordIndex;
	}

	public void dataRefreshed(byte dataType, Object obj, int status,
			boolean initialized) {
		Log.i("IMList", "data refreshed,datatype:" + dataType + ",obj:" + obj);
		// Only type 1 is handled; ids are compared by long value, not by Long identity.
		if (dataType == 1) {
			PhoneContact refreshed = (PhoneContact) obj;
			if (refreshed != null && this.contact != null)
				if (refreshed.id.longValue() == this.contact.id.longValue()) {
					this.contact = refreshed;
					this.setContactName();
					this.setContactImage();
					ViewGroup v = (ViewGroup) findViewById(R.id.layoutContactPhone);
					if (v != null) {
						v.removeAllViews();
						this.createPhoneGroup();
					}
				}
		}

	}

	public void onClick(DialogInterface dialog, int which) {
		// Only the negative dialog button acts, and it runs the free-message command; other
		// buttons are ignored.
		if (which == android.content.DialogInterface.BUTTON_NEGATIVE) {
			this.onFreeMCommand();
		}
	}
}
