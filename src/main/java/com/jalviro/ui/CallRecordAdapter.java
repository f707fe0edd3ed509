/*
 * Adapts the call records held by CallRecordManager to list rows, reading count and records
 * straight from the manager on each call. Each row is inflated once with a touch listener on its
 * detail area. Each bind stores the current position in that area's tag, so recycled rows report
 * the right record. Touching the detail area either opens the record's detail or adds its number
 * as a contact in the owning MainActivity.
 */
package com.jalviro.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.CallRecord;
import com.jalviro.data.CallRecordManager;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallRecordAdapter extends BaseAdapter {
	/**
	 * Held weakly so the adapter does not keep the activity reachable. Inflating and click
	 * forwarding stop once it is collected.
	 */
	private WeakReference<MainActivity> owner;

	public CallRecordAdapter(MainActivity owner) {
		this.owner = new WeakReference<MainActivity>(owner);
	}
	
	@Override
	public int getCount() {
		return CallRecordManager.sharedManager().getCallRecordCount();
	}

	@Override
	public Object getItem(int position) {
		// Items are just boxed positions; the real data is fetched from the manager by position
		// when a row is bound.
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			// New rows get their touch listener only here; recycled rows keep the one they were
			// given.
			view = createItemView();
		}
		
		// createItemView returns null once the owning activity is gone, and then null is handed
		// back to the list.
		if (view != null) {
			// Must run on every bind: a recycled row's listener reads this tag, so a stale value
			// would open the wrong record.
			setViewTag(position, view);
			final CallRecord record = CallRecordManager.sharedManager().getCallRecord(position);
			
			if (view instanceof ViewGroup) {
				setItemViewData(record, (ViewGroup)view);
			}
		}

		return view;
	}
	
	private void setViewTag(int tag, View v) {
		if (v instanceof ViewGroup) {
			View detailLayout = ((ViewGroup)v).findViewById(R.id.callRecordDetailLayout);
			
			if (detailLayout != null) {
				detailLayout.setTag(Integer.valueOf(tag));
			}
		}
	}
	
	private void selectDetail(ViewGroup g, boolean select) {
		View detail =  g.findViewById(R.id.callrecordDetail);
		
		if (detail != null) {
			detail.setSelected(select);
		}
	}
	
	private void setListener(ViewGroup g) {		
		View detailLayout = g.findViewById(R.id.callRecordDetailLayout);
		
		detailLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The pressed look is set by hand on DOWN and cleared on CANCEL or UP, and only a
				// full UP counts as a click.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					selectDetail((ViewGroup)v, true);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					selectDetail((ViewGroup)v, false);
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					selectDetail((ViewGroup)v, false);
					// The position comes from the tag setViewTag set on this same detail layout
					// during the latest bind.
					int position = (Integer)(v.getTag());
					detailClicked(position);
				}
				
				// Returning true for every event, DOWN included, keeps the later UP and CANCEL
				// events coming to this listener.
				return true;
			}
		});
	}
	
	/**
	 * The record is fetched again by position at click time. Records not tied to a contact offer
	 * adding the number; contact records open the detail screen for that position.
	 */
	private void detailClicked(int position) {		
		CallRecord record = CallRecordManager.sharedManager().getCallRecord(position);
		
		if (record != null) {
			MainActivity activity = owner.get();
			
			if (activity != null) {
				if (!record.isContactCall()) {
					activity.addContact(record.phoneNumber);
				} else {
					activity.callRecordDetail(position);
				}
			}
		}
	}
	
	private View createItemView() {
		View view = null;
		
		MainActivity a = owner.get();
		if (a != null) {
			view = a.getLayoutInflater().inflate(R.layout.layout_dial_callrecord_item, null);
			
			if (view instanceof ViewGroup) {
				setListener((ViewGroup)view);
			}
		}
		
		return view;
	}
	
	private void setItemViewData(CallRecord record, ViewGroup g) {
		setCallTypeImage(record, g);
		showNumberOrContact(record, g);
		setCallStartTime(record, g);
		setUserLocation(record, g);
		setCallRecordTML(record, g);
	}
	
	private void setCallTypeImage(CallRecord record, ViewGroup g) {
		ImageView typeImage = (ImageView)g.findViewById(R.id.callTypeImage);
		int imageId = record.getTypeImage();
		
		typeImage.setImageResource(imageId);
	}
	
	private void showNumberOrContact(CallRecord record, ViewGroup g) {
		View contactDetail = g.findViewById(R.id.contactCallRecord);
		
		// Always made visible because rows are recycled.
		contactDetail.setVisibility(View.VISIBLE);
		if (!record.isContactCall()) {
			setCallNumber(record, g);
			// The add icon or the detail icon matches the action detailClicked will take for the
			// same record.
			setDetailImage(R.drawable.list_item_add, g);
		} else {
			setCallUserName(record, g);
			setDetailImage(R.drawable.list_item_detailx, g);
		}
	}
	
	private void setDetailImage(int resId, ViewGroup g) {
		ImageView v = (ImageView)g.findViewById(R.id.callrecordDetail);
		
		v.setImageResource(resId);
	}
	
	private void setCallUserName(CallRecord record, ViewGroup g) {
		TextView v = (TextView)g.findViewById(R.id.callRecordItemNameOrNumber);
		
		v.setText(record.userName);
	}
	
	private void setCallNumber(CallRecord record, ViewGroup g) {
		TextView v = (TextView)g.findViewById(R.id.callRecordItemNameOrNumber);
		
		v.setText(record.phoneNumber);
	}
	
	private void setCallStartTime(CallRecord record, ViewGroup g) {
		TextView v = (TextView)g.findViewById(R.id.callRecordStartTime);
		
		Date today = new Date();
		Date recordDate = new Date();
		// beginTime is taken as epoch milliseconds.
		recordDate.setTime(record.beginTime);
		
		SimpleDateFormat dateformat;
		
		// Calls from today show only the time, older ones the date
		if (today.getYear() == recordDate.getYear()
				&& today.getMonth() == recordDate.getMonth()
				&& today.getDate() == recordDate.getDate()) {
			dateformat = new SimpleDateFormat("HH:mm:ss");
		} else {
			dateformat = new SimpleDateFormat("yyyy-MM-dd");
		}
				
		String timeString = dateformat.format(recordDate);
		
		v.setText(timeString);
	}
	
	private void setUserLocation(CallRecord record, ViewGroup g) {
		TextView v = (TextView)g.findViewById(R.id.callRecordItemLocation);
		
		v.setText(record.userLocation);
	}
	
	private void setCallRecordTML(CallRecord record, ViewGroup g) {
		TextView v = (TextView)g.findViewById(R.id.callRecordTML);
		
		// The length text comes ready-formatted from CallRecord.
		v.setText(record.getTimeLengthString());
	}
}
