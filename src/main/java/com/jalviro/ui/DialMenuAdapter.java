/*
 * Supplies a fixed two-row menu for the dial screen. Row 0 reads "add new contact" and row 1 reads
 * "add to existing contact". Rows are reused when convertView is a ViewGroup and otherwise
 * inflated, then labelled by position.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalviro.R;

import java.lang.ref.WeakReference;

public class DialMenuAdapter extends BaseAdapter {
	private WeakReference<Activity> owner;
	
	public DialMenuAdapter(Activity activity){
		Log.i("Main","Dial Menu adapter created");
		owner = new WeakReference<Activity>(activity);
	}
	
	@Override
	public int getCount() {
		// There are always exactly two rows, and setMenuViewInfo labels them by position.
		return 2;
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
		
		// share layout
		
		if(convertView != null && convertView instanceof ViewGroup){
			setMenuViewInfo(position,(ViewGroup)convertView);
		}else {
			convertView = createMenuView(position);
		}
		
		return convertView;
	}

	private View createMenuView(int position) {
		View view = null;
		Activity activity = owner.get();
		if(activity!= null){
			view = activity.getLayoutInflater().inflate(R.layout.layout_dial_menu_item, null);
			// Tagged 1 so these rows can be told apart from DialFindAdapter rows, which are tagged
			// 2.
			view.setTag(Integer.valueOf(1));
			
			if(view instanceof ViewGroup){
				setMenuViewInfo(position,(ViewGroup)view);
			}
			
		}
		return view;
	}

	private void setMenuViewInfo(int position,ViewGroup view) {
		
		TextView textView = (TextView)view.findViewById(R.id.dialMenuItemText);
		
		// Only position 0 gets the "new contact" label; every other position gets "add to
		// contact".
		if(position == 0){
			textView.setText(R.string.add_new_contact);
		}else {
			textView.setText(R.string.add_to_contact);
		}
	}

}
