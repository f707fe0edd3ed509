/*
 * Lets the user pick how calls are placed and whether the caller is sent. One row per entry in
 * callModes is inflated into modeSelectContent, and each row's tag holds its mode value. A click
 * finds the row by that tag, moves the selection mark, and stores the mode through CallManager.
 * The send-caller row appears only when CallManager.ENABLE_SET_SEND_CALLER is set, and each click
 * flips the stored flag.
 */
package com.jalviro.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.CallManager;

import java.util.ArrayList;
import java.util.List;

public class CallModeSetActivity extends BackActivity implements OnClickListener {
	/**
	 * Pairs a CallManager mode constant with the title and description shown on its row.
	 */
	private class CallMode {
		public int mode;
		public String title;
		public String content;
		
		public CallMode(int m, String t, String c) {
			mode = m;
			title = t;
			content = c;
		}
	}
	
	private List<CallMode> callModes;
	/**
	 * The mode whose row shows the selection mark, kept in step with what CallManager has stored.
	 */
	private int currentMode;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_call_mode_set);
		// Runs after setContentView so the header views exist. The rows must be built before
		// loadCallMode, since that method finds the selected row by its tag.
		super.onInitialize();
		createCallModes();
		createModeItemViews();
		loadCallMode();
		setHeaderTitle(R.string.call_mode_set);
		
		showOrHideSetSendCaller();
	}
	
	private void showOrHideSetSendCaller() {
		if (CallManager.ENABLE_SET_SEND_CALLER) {
			View mode = findViewById(R.id.modeSendCaller);
			
			if (mode != null) {
				mode.setVisibility(View.VISIBLE);
				
				setSendCallerListener();
				// Shows the stored value so the mark matches the flag before any click.
				setSenderCallerLabel(CallManager.isSendCaller());
			}
		}
	}
	
	private void setSendCallerListener() {
		View mode = findViewById(R.id.modeSendCallerX);
		
		if (mode != null) {
			mode.setOnClickListener(this);
		}
	}
	
	private void setSenderCallerLabel(boolean isSend) {
		ImageView respForSelect = (ImageView)findViewById(R.id.sendCallerSelect);
		
		respForSelect.setSelected(isSend);
	}
	
	/**
	 * Reads the current flag from CallManager rather than from the image, then writes the flipped
	 * value back.
	 */
	private void onSenderCallerSet() {
		boolean send = !CallManager.isSendCaller();
		
		setSenderCallerLabel(send);
		CallManager.storeSendCaller(send);
	}

	/**
	 * List order sets the on-screen row order and, through getModeItemViewBg, which row gets the
	 * top and bottom backgrounds.
	 */
	private void createCallModes() {
		callModes = new ArrayList<CallMode>();
		
		callModes.add(new CallMode(CallManager.CALL_MODE_AUTO, "自动选择", "根据网络情况,自动选择网络直拨或者网络回拨的方式呼叫对方"));
		callModes.add(new CallMode(CallManager.CALL_MODE_AUTO_3G_BACK, "省流量", "3G网络也使用回拨方式呼叫"));
		callModes.add(new CallMode(CallManager.CALL_MODE_SELECT, "手工选择", "每次呼叫都可以选择使用的呼叫方式"));
		callModes.add(new CallMode(CallManager.CALL_MODE_ONLY_NET, "仅使用网络直拨", "Wifi首选"));
		callModes.add(new CallMode(CallManager.CALL_MODE_ONLY_BACK, "仅使用网络回拨", "2G首选"));
	}
	
	private void createModeItemViews() {
		ViewGroup g = (ViewGroup)findViewById(R.id.modeSelectContent);
		
		if (g != null) {
			int size = callModes.size();
			for (int i=0;i<size;i++) {
				CallMode mode = callModes.get(i);
				View view = createModeItemView(mode, i, size);
				g.addView(view);
			}
		}
	}
	
	private View createModeItemView(CallMode mode, int index, int count) {
		View v = this.getLayoutInflater().inflate(R.layout.layout_call_mode_item, null);
		
		v.setClickable(true);
		v.setOnClickListener(this);
		// Boxing the mode as an Integer lets findViewWithTag(mode) match it by equals, and lets
		// onClick tell mode rows from other views.
		v.setTag(Integer.valueOf(mode.mode));
		v.setBackgroundResource(getModeItemViewBg(index, count));
		
		ViewGroup g = (ViewGroup)v;
		
		TextView modeTitle = (TextView)g.findViewById(R.id.modeTitle);
		if (modeTitle != null) {
			modeTitle.setText(mode.title);
		}
		
		TextView modeDesc = (TextView)g.findViewById(R.id.modeDesc);
		if (modeDesc != null) {
			modeDesc.setText(mode.content);
		}
		
		return v;
	}
	
	/**
	 * With five modes, index 0 gets the header background, 1 to 3 the middle one and 4 the bottom
	 * one. A single row gets the standalone background.
	 */
	private int getModeItemViewBg(int index, int count) {
		return (count == 1 ? 
					R.drawable.personal_setting_bg
				: (index == 0 ? R.drawable.personal_header
						: (index == count - 1 ? R.drawable.personal_bottom : R.drawable.personal_middle))
		);
	}
	
	private void storeCallMode() {
		CallManager.storeCallMode(currentMode);
	}
	
	private void loadCallMode() {
		currentMode = CallManager.loadCallMode();
		showSelectModeView(currentMode, true);
	}
	
	private void changeCallMode(int mode) {
		// Clears the old mark before moving it, so only one row shows as selected. The new mode is
		// stored right away, with no confirm step.
		showSelectModeView(currentMode, false);
		currentMode = mode;
		showSelectModeView(currentMode, true);		
		storeCallMode();
	}
	
	private View getSelectModeViewByMode(int mode) {
		View select = null;
		ViewGroup g = (ViewGroup)findViewById(R.id.modeSelectContent);
		
		if (g != null) {
			// The int is boxed to Integer and compared by equals with the tag set in
			// createModeItemView.
			View v = g.findViewWithTag(mode);
			
			if (v != null && v instanceof ViewGroup) {
				select = ((ViewGroup)v).findViewById(R.id.modeSelect);
			}			
		}
		
		return select;
	}
	
	private void showSelectModeView(int mode, boolean show) {
		View select = getSelectModeViewByMode(mode);
		
		if (select != null) {
			// INVISIBLE rather than GONE keeps the mark's space, so row layouts do not shift when
			// the selection changes.
			select.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.modeSendCallerX) {
			onSenderCallerSet();
		} else {
			// Any other click listener here is a mode row; views without an Integer tag are
			// ignored.
			Object tag = v.getTag();
			
			if (tag != null && tag instanceof Integer) {
				Integer mode = (Integer)tag;
				changeCallMode(mode.intValue());
			}
		}
	}	
}
