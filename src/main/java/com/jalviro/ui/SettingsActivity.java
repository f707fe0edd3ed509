/*
 * Base screen for settings lists. Subclasses supply the layout, the number of row groups and each
 * group's view ids. onCreate attaches one shared touch listener to every row through
 * SettingsExtra. A released touch is decoded from the row's tag into group and index and handed to
 * touchUp, which subclasses override.
 */
package com.jalviro.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.jalviro.R;

public class SettingsActivity extends BackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutRes());
		// With the default group count of zero, no row gets a listener.
		for (int i = 0; i < getListGroupCount(); i++) {
			SettingsExtra.setOnTouchListener(this, createOnTouchListener(), i,
					getListItemIds(i));
		}
	}

	private View.OnTouchListener createOnTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int tag = SettingsExtra.getTag(v);
				int group = SettingsExtra.getGroup(tag);
				SettingsExtra.onTouch(v, event.getAction());
				if (event.getAction() == MotionEvent.ACTION_UP) {
					touchUp(group, SettingsExtra.getIndex(tag));
				}
				// Returning true consumes every event, so rows act only through touchUp and not
				// through click listeners.
				return true;
			}
		};
	}

	public void touchUp(int group, int index) {
	}

	public void onTouchUp(int group, int index) {
		touchUp(group, index);
	}

	public int getLayoutRes() {
		return 0;
	}

	public int[] getListItemIds(int i) {
		return null;
	}

	public int getListItemCount(int group) {
		return 0;
	}

	public int getListGroupCount() {
		return 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(-1, 0, 0, "返回").setIcon(R.drawable.icon_back);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The back item is added with group -1; any item in a negative group finishes the screen.
		if (item.getGroupId() < 0) {
			finish();
		}
		return false;
	}
}
