/*
 * Shows a modal two-button choice as soon as the object is built, then places the call with the
 * chosen type. The positive button switches callType to CALL_TYPE_NET_BACK, and the negative
 * button keeps the type passed in. The back key is swallowed, so a button press is the only way
 * out. After the click the dialog and activity references are dropped, which makes each instance
 * single-use.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.jalviro.R;
import com.jalviro.data.CallManager;

public class G2Selector implements DialogInterface.OnClickListener,
		DialogInterface.OnKeyListener {

	public Activity activity ;

	// if chose "use call back", callType will be set to 
	// the call-back type (4) after selected
	public int callType;
	
	// 只有在选择了"通过回呼呼叫"后，属性的应用，在其他的情况下，无任何意义
	public boolean useCallBack;
	
	private Dialog dlg;
	
	public G2Selector(Activity activity, int type) {
		this.activity = activity;
		this.callType = type;
		useCallBack = false;
		dlg = new AlertDialog.Builder(activity)
	    	.setTitle(R.string.select_2g_title)
	    	.setMessage(R.string.select_2g_prompt)
	    	.setIcon(R.drawable.status_level)
	    	.setPositiveButton(R.string.use_call_back, this)
	    	.setNegativeButton(R.string.continue_current_type,  this)
	    	.create();
		dlg.setOnKeyListener(this);
		dlg.show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			useCallBack = true;
			break;
			
		case DialogInterface.BUTTON_NEGATIVE:
			useCallBack = false;
			break;
		}
		
		if (useCallBack) {
			// Only the call-back choice overrides the type given to the constructor; otherwise
			// directCall receives the original type.
			callType = CallManager.CALL_TYPE_NET_BACK;
		}

		dlg.cancel();
		CallManager.directCall(activity, callType); 
		dlg = null;	
		activity = null;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the dialog cannot be dismissed without choosing
		// a button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		
		return false;
	}
}
