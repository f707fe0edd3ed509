/*
 * Dialog-style screen for picking how to call a number. Each option is shown only when the
 * matching CallManager check passes on the "call_types" extra, and only shown options get a click
 * listener. A pick is returned as the activity's result code and the screen finishes. Cancel
 * returns CALL_TYPE_NONE, and the tip button toggles the tip in place without closing.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.CallManager;

public class CallTypeSelectorActivity extends Activity implements OnClickListener{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dial_type_selector);
		
		// Full width and content height give a sheet-like window rather than a full screen.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		View v = findViewById(R.id.callTypeSelJalviro);
		// A missing extra reads as 0, and the CallManager checks alone then decide which options
		// show.
		int ct = getIntent().getIntExtra("call_types", 0);
		String number = getIntent().getStringExtra("call_number");
		
		TextView tv = (TextView)findViewById(R.id.callTypeSelectorNumber);
		// The number is only displayed; it is not put in the result.
		tv.setText(number);
		
		if (CallManager.jalviroValid(ct)) {
			v.setOnClickListener(this);
		} else {
			v.setVisibility(View.GONE);
		}
		
		v = findViewById(R.id.callTypeSelVideo);
		if (CallManager.videoCallValid(ct)) {
			v.setOnClickListener(this);
		} else {
			v.setVisibility(View.GONE);
		}
		
		v = findViewById(R.id.callTypeSelNetCall);
		
		if (CallManager.netCallValid(ct)) {
			v.setOnClickListener(this);
		} else {
			v.setVisibility(View.GONE);
		}
		
		v = findViewById(R.id.callTypeSelNetBack);
		
		if (CallManager.netBackValid(ct)) {
			v.setOnClickListener(this);
		} else {
			v.setVisibility(View.GONE);
		}
		
		v = findViewById(R.id.callTypeSelSysCall);
		
		if (CallManager.sysCallValid(ct)) {
			v.setOnClickListener(this);
		} else {
			v.setVisibility(View.GONE);
		}		
		
		v = findViewById(R.id.callTypeSelCancel);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.callTypeTipBtn);
		// The tip button is optional in the layout, unlike the option views, which are used
		// without a null check.
		if(null != v){
			v.setOnClickListener(this);
		}
	}
	
	private void  switchTipShow(){
		View tip = findViewById(R.id.callTypeSelectTip);
		if(null != tip){
			// Each click flips the tip between GONE and VISIBLE.
			tip.setVisibility(tip.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int type = CallManager.CALL_TYPE_NONE;
		
		switch (v.getId()) {
			case R.id.callTypeSelJalviro:{
				type = CallManager.CALL_TYPE_JALVIRO;
				break;
			}
			case R.id.callTypeSelVideo:{
				type = CallManager.CALL_TYPE_VIDEO_CALL;
				break;
			}
			case R.id.callTypeSelNetCall:{
				type = CallManager.CALL_TYPE_NET_CALL;
				break;
			}
			case R.id.callTypeSelNetBack:{
				type = CallManager.CALL_TYPE_NET_BACK;
				break;
			}
			case R.id.callTypeSelSysCall:{
				type = CallManager.CALL_TYPE_SYS_CALL;
				break;
			}
			case R.id.callTypeTipBtn:{
				switchTipShow();
				// Returns early so toggling the tip neither sets a result nor closes the screen.
				return;
			}
			// Cancel lands here, so type stays CALL_TYPE_NONE.
			default:{
				break;
			}
		}
		
		// The chosen type travels as the result code itself, with no data intent, so the caller
		// reads it from resultCode.
		setResult(type);
		finish();
	}

}
