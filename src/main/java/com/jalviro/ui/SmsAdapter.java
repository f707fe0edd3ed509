/*
 * List adapter for the conversation list. Each row shows the latest message of one MySmsManager
 * conversation, with contact photo, name or number, preview text, time and read counts. Rows are
 * looked up in MySmsManager by position, so getItem and getItemId just return the position. The
 * row count is cached and refreshed only after reshow, while each bound row checks the live count.
 */
package com.jalviro.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.DBSms;
import com.jalviro.data.MySmsManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.TextSmsSpanner;

import java.lang.ref.WeakReference;

public class SmsAdapter extends BaseAdapter {

	private WeakReference<MainActivity> owner;
	public byte type;
	/**
	 * When true, the next getCount reads a fresh count. It starts true so the first layout loads
	 * the count.
	 */
	private boolean reshowed;
	private int count;

	public SmsAdapter(MainActivity owner) {
		this.owner = new WeakReference<MainActivity>(owner);
		this.reshowed = true;
		count = 0;
	}

	@Override
	public int getCount() {
		// The count is read once per reshow; messages arriving in between do not change the list
		// size until reshow is called.
		if (reshowed) {
			count = MySmsManager.sharedManager().getSmsCount();
			reshowed = false;
		}
		return count;
	}

	public void reshow() {
		reshowed = true;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("SMSM", "sms getview:" + position);
		View itemView = convertView;
		// Recycled rows are reused. createItemView returns null when the activity is gone, and the
		// instanceof check then skips binding.
		if (itemView == null) {
			itemView = createItemView();
		}

		if (itemView instanceof ViewGroup) {
			setItemData(position, (ViewGroup) itemView);
		}

		return itemView;
	}

	private View createItemView() {
		MainActivity activity = owner.get();
		return activity == null ? null : activity.getLayoutInflater().inflate(
				R.layout.layout_sms_item, null);
	}

	private void setItemData(int position, ViewGroup v) {
		// The live count guards against a stale cached count; a conversation with no latest
		// content leaves the row as it was.
		if (position < MySmsManager.sharedManager().getSmsCount()) {
			MySmsManager.PhoneSms phoneSms = MySmsManager.sharedManager()
					.getPhoneSms(position);
			if (phoneSms.lastedSmsContent != null) {
				MySmsManager.SmsContent content = phoneSms.lastedSmsContent;

				this.setItemImage(content, v);
				this.setSmsPhoneOrName(content, v);
				this.setSmsContent(content, v);
				this.setSmsTime(content, v);
				this.setSmsReadNumbers(phoneSms.smsNumber, v);
			}
		}
	}

	private void setItemImage(MySmsManager.SmsContent smsContent, ViewGroup v) {
		PhoneContact contact = PhoneContactManager.sharedManager()
				.findPhoneContact(smsContent.phone, null);
		Bitmap bitmap = null;
		int resId = R.drawable.icon_single_photo;
		if (contact != null) {
			// Service contacts get the customer-service icon, other contacts their photo, and
			// unknown numbers the single-photo icon.
			if (!contact.isJalviRoServiceContact()) {
				bitmap = PhoneContactManager.sharedManager().getContactPhoto(
						contact);
			} else {
				resId = R.drawable.customer_service;
			}
		}

		ImageView im = (ImageView) v.findViewById(R.id.smsPhoneImage);
		// The tag holds the bitmap from this recycled row's previous binding, and it is recycled
		// here. The tag must only ever hold bitmaps this method set.
		Bitmap oldbitmap = (Bitmap) im.getTag();
		if (oldbitmap != null) {
			oldbitmap.recycle();
		}

		im.setTag(null);
		if (bitmap == null) {
			im.setImageResource(resId);
		} else {
			im.setTag(bitmap);
			im.setImageBitmap(bitmap);
		}
	}

	private void setSmsPhoneOrName(MySmsManager.SmsContent smsContent, ViewGroup v) {
		TextView smsItemPhone = (TextView) v
				.findViewById(R.id.smsPhoneOrName);

		if (smsContent.hasName()) {
			if (!PhoneContactManager.sharedManager().isJalviRoServiceContact(
					smsContent.phone)) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						smsContent.name);
				ssb.append("<");
				ssb.append(smsContent.phone);
				ssb.append(">");

				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.GRAY);
				// For name "Ann" and phone "123" the text is "Ann<123>"; both spans cover 3 to 8,
				// making "<123>" gray and 70% size.
				ssb.setSpan(fcs, smsContent.name.length(), ssb.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				RelativeSizeSpan rss = new RelativeSizeSpan(0.7f);
				ssb.setSpan(rss, smsContent.name.length(), ssb.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				smsItemPhone.setText(ssb);
			} else {
				smsItemPhone.setText(smsContent.name);
			}

		} else {
			smsItemPhone.setText(smsContent.phone);
		}
	}

	private void setSmsReadNumbers(DBSms.ReadSMSNumber readSMSNumbers, ViewGroup v) {
		TextView smsReadNumbers = (TextView) v
				.findViewById(R.id.smsReadNumbers);
		// Examples: unread 0 with read 1 shows nothing; unread 2 with read 0 shows "(2)"; unread 2
		// with read 3 shows "(2/5)"; unread 0 with read 4 shows "(4)".
		if (readSMSNumbers.unreadNumber == 0 && readSMSNumbers.readNumber <= 1) {
			smsReadNumbers.setText("");
		} else {
			SpannableStringBuilder numberString = new SpannableStringBuilder(
					"(");
			if (readSMSNumbers.unreadNumber > 0) {
				String unreadString = String
						.format("%d", readSMSNumbers.unreadNumber);
				numberString.append(unreadString);
				StyleSpan ss = new StyleSpan(Typeface.BOLD);
				// The span starts at 1 to skip the "(" and covers only the unread digits.
				numberString.setSpan(ss, 1, unreadString.length() + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLUE);
				numberString.setSpan(fcs, 1, unreadString.length() + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				if (readSMSNumbers.readNumber == 0) {
					numberString.append(')');
					smsReadNumbers.setText(numberString);
					return;
				} else {
					numberString.append('/');
				}
			}

			String totalString = String.format("%d",
					readSMSNumbers.unreadNumber + readSMSNumbers.readNumber);
			numberString.append(totalString);
			numberString.append(')');

			smsReadNumbers.setText(numberString);
		}
	}

	private void setSmsContent(MySmsManager.SmsContent smsContent, ViewGroup v) {
		TextView smsContentTxt = (TextView) v.findViewById(R.id.smsItemContent);
		SpannableString content = null;
		// Type 1 is formatted through TextSmsSpanner, type 3 shows a fixed voice-message label,
		// and any other type shows the picture label.
		if (smsContent.type == 1) {
			content = TextSmsSpanner.createSpnnableString(owner.get(),
					smsContent.content, null);
		} else if (smsContent.type == 3) {
			content = new SpannableString("语音信息");
		} else {
			content = new SpannableString("图片信息");
		}

		// A failed status wins: the whole preview turns red and unread styling is skipped.
		if (!smsContent.isSmsStatusSuccess()) {
			ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
			content.setSpan(fcs, 0, content.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			if (!smsContent.read) {
				StyleSpan ss = new StyleSpan(Typeface.BOLD);
				content.setSpan(ss, 0, content.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLUE);
				content.setSpan(fcs, 0, content.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		smsContentTxt.setText(content);
	}

	private void setSmsTime(MySmsManager.SmsContent smsContent, ViewGroup v) {
		TextView smsTimeTxt = (TextView) v.findViewById(R.id.smsTime);
		smsTimeTxt.setText(smsContent.getSmsTime(false));
	}
}
