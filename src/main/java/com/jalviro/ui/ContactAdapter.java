/*
 * Supplies the rows of a contact list from the contacts that ContactManager currently shows,
 * addressed by position. getView reuses a recycled row or inflates a new one through the owning
 * activity, then fills it from the item at that index. A phone item gets a photo, a name, a number
 * with optional highlighted characters and a badge. Any other item only gets its hint text. The
 * public type field decides whether the badge can appear.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.ContactItem;
import com.jalviro.data.ContactManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContactAdapter extends BaseAdapter {

	/**
	 * Held weakly so the adapter does not keep the activity alive; inflation and highlighting do
	 * nothing once it has been collected.
	 */
	private WeakReference<MainActivity> owner;
	/**
	 * Read only by setJalviRoUser, where the badge can show only while this is 0.
	 */
	public byte type;

	public ContactAdapter(MainActivity parent) {
		owner = new WeakReference<MainActivity>(parent);
	}

	public int getCount() {
		// The count and getShowContact use the same shown list, so every position passed to
		// getView indexes that list.
		return ContactManager.sharedManager().getShowContactCount();
	}

	/**
	 * Returns the boxed position itself, not the contact at that position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("ContactA", "get view:" + convertView + ",index:" + position);
		View v = null;
		if (convertView == null) {
			v = createItemView();
		} else {
			v = convertView;
		}
		// createItemView yields null once the activity is gone, and then no data is filled in.
		if (v instanceof ViewGroup)
			setItemData(position, (ViewGroup) v);
		return v;
	}

	private View createItemView() {
		View view = null;
		MainActivity a = owner.get();
		if (a != null) {
			view = a.getLayoutInflater().inflate(R.layout.layout_contact_item,
					null);
		}
		return view;
	}

	private void setItemData(int index, ViewGroup v) {
		ContactItem item = ContactManager.sharedManager()
				.getShowContact(index);
		if (item != null) {
			showItemByType(item, v);
			// Phone items take their data from matchedResult; every other item is treated as a
			// header and only shows its hint.
			if (item.type == ContactItem.ITEM_TYPE_PHONE) {
				PhoneContact c = item.matchedResult.phoneContact;
				setItemImage(c, v);
				setUserName(c, v, item.matchedResult.highlightIndexesForName);
				// The service contact hides its number row, and setUserPhone makes it visible
				// again, so a recycled row does not stay hidden.
				if (c.isJalviRoServiceContact()) {
					hideUserPhone(v);
				} else {
					// A matched number is shown with its highlight indexes; without one, the
					// contact's top phone is shown with no highlighting.
					if (!TextUtils.isEmpty(item.matchedResult.matchedPhone)) {
						setUserPhone(item.matchedResult.matchedPhone, v,
								item.matchedResult.highlightIndexesForNumberOrPinyin);
					} else {
						setUserPhone(item.matchedResult.phoneContact
								.topPhone(), v, null);
					}
					setJalviRoUser(c, v);
				}
			} else {
				setFirstCharHint(item, v);
			}
		}
	}

	private void showItemByType(ContactItem item, ViewGroup v) {
	}

	private void setItemImage(PhoneContact c, ViewGroup v) {
		ImageView view = (ImageView) v.findViewById(R.id.contactImage);
		if (view != null && c.isJalviRoServiceContact()) {
			view.setImageResource(R.drawable.customer_service);
		} else {
			Bitmap bitmap = PhoneContactManager.sharedManager()
					.getContactPhoto(c);
			// The view's tag holds the bitmap it currently displays; that bitmap is recycled and
			// the tag cleared before any new image, so a reused row never recycles the same bitmap
			// twice.
			Bitmap orig = (Bitmap) view.getTag();
			if (orig != null) {
				orig.recycle();
			}
			view.setTag(null);
			if (bitmap == null) {
				view.setImageResource(R.drawable.icon_single_photo);
			} else {
				view.setTag(bitmap);
				view.setImageBitmap(bitmap);
			}
		}
	}

	private void setSpanStringHighlighted(SpannableString spanString,
			List<Integer> highlightedIndexes) {
		// A null list leaves the text unstyled. Otherwise the whole text gets the unfit color and
		// each listed index gets the fit color on one character. For example, "Anna" with [0, 2,
		// 7] colors the A and the n at index 2, and 7 is skipped because it is not below the
		// length of 4.
		if (highlightedIndexes != null) {
			Activity a = owner.get();
			if (a != null) { // 使用ForewardColorSpan
				spanString.setSpan(new ForegroundColorSpan(a.getResources()
						.getColor(R.color.dial_contact_unfit)), 0, spanString
						.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				for (int highlightedIndex : highlightedIndexes) {
					if (highlightedIndex < spanString.length()) {
						spanString.setSpan(new ForegroundColorSpan(a
								.getResources().getColor(
										R.color.dial_contact_fit)),
								highlightedIndex, highlightedIndex + 1,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
	}

	private void setUserName(PhoneContact c, ViewGroup v,
			List<Integer> hIndexes) {
		TextView view = (TextView) v.findViewById(R.id.contactUserName);
		// A null or empty index list sets the plain text and skips building spans.
		if (hIndexes == null || hIndexes.size() == 0) {
			view.setText(c.name);
		} else {
			SpannableString spanString = new SpannableString(c.name);
			setSpanStringHighlighted(spanString, hIndexes);
			view.setText(spanString);
		}
	}

	private void hideUserPhone(ViewGroup v) {
		TextView view = (TextView) v.findViewById(R.id.contactUserPhone);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	private void setUserPhone(String phone, ViewGroup v,
			List<Integer> hIndexes) {
		TextView view = (TextView) v.findViewById(R.id.contactUserPhone);
		view.setVisibility(View.VISIBLE);
		if (hIndexes == null || hIndexes.size() == 0) {
			view.setText(phone);
		} else {
			SpannableString spanString = new SpannableString(phone);
			setSpanStringHighlighted(spanString, hIndexes);
			view.setText(spanString);
		}
	}

	private void setJalviRoUser(PhoneContact c, ViewGroup v) {
		ImageButton button = (ImageButton) v
				.findViewById(R.id.contactUserTypeBtn);
		// The badge needs both a JalviRo user and adapter type 0.
		if (c.isJalviRoUser() && type == 0) {
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.INVISIBLE);
		}
	}

	private void setFirstCharHint(ContactItem item, ViewGroup v) {
		TextView view = (TextView) v.findViewById(R.id.contactFirstCharHint);
		view.setText(item.hint);
	}

}
