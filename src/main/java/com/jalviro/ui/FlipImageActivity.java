/*
 * Shows a paged guide in a ViewFlipper whose pages a GestureDetector turns one at a time from the
 * activity's touches. The activate button either starts RegisterAction, keeping it and a progress
 * dialog until registerResult arrives, or finishes at once. On success the account is saved and
 * the activity ends with RESULT_ACTIVATED. On failure a dialog that cannot be cancelled explains
 * why, and its button finishes without setting a result.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyInfoManager;

/**
 * The guide shown when no account is saved: three pages turned by a fling, the last with the
 * activate button. When the server config allows it, the button runs the one-key sign-up; the
 * result RESULT_ACTIVATED then tells HelloActivity to open the main screen. Any other result leads
 * to login.
 */
public class FlipImageActivity extends Activity implements View.OnClickListener,
		RegisterAction.RegisterListener {
	/**
	 * Result code read by the caller; it differs from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_ACTIVATED = 9999;

	private ViewFlipper flipper;
	private GestureDetector gestureDetector;
	// HttpManager holds its listener weakly, so the action is kept here while it runs.
	private RegisterAction registerAction = null;
	/**
	 * Created when activation starts and hidden in registerResult.
	 */
	private UIProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_image_flipper);
		flipper = (ViewFlipper) this.findViewById(R.id.startFlipper);
		this.findViewById(R.id.activeBtn).setOnClickListener(this);
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// Left shows the next page, right the previous one; the guide does not wrap.
						int page = flipper.getDisplayedChild();
						// A negative velocityX is a leftward fling. With three pages, a left fling
						// on the last page (index 2) does nothing.
						if (velocityX < 0 && page < flipper.getChildCount() - 1) {
							flipper.showNext();
						} else if (velocityX > 0 && page > 0) {
							flipper.showPrevious();
						}
						// The fling is consumed whether or not a page turned.
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the detector sees the activity's own touches.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activeBtn:
			if (JalviRoConfig.sharedConfig().isOneKeyActivate()) {
				LogManager.i("LOGIN", "Start one key activate");
				progressDialog = UIProgressDialog.createDialog(this, "激活", "正在激活...");
				// The activity is passed as the RegisterListener, so registerResult is called back
				// and getContext supplies this activity.
				registerAction = new RegisterAction(this);
				registerAction.register();
			} else {
				// No one-key activation: the empty result sends the user to login.
				this.finish();
			}
			break;
		}
	}

	@Override
	public void registerResult(boolean success) {
		LogManager.i("LOGIN", "One key activate result:%s", success);
		// Dropping the reference lets the finished action be collected.
		registerAction = null;
		if (progressDialog != null) {
			progressDialog.hideDialog();
		}
		if (success) {
			// RegisterAction only fills in the fields.
			MyInfoManager.sharedManager().saveInfo(this);
			// The result must be set before finish for the caller to receive it.
			this.setResult(RESULT_ACTIVATED);
			this.finish();
		} else {
			Toast.makeText(this, R.string.fail_activate, Toast.LENGTH_LONG).show();
			new AlertDialog.Builder(this)
					.setTitle(R.string.active_fail_reason_title)
					.setMessage(R.string.active_fail_reason)
					.setIcon(R.drawable.logo)
					.setCancelable(false)
					.setPositiveButton(R.string.btn_ok_caption,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									// Login is the fallback.
									FlipImageActivity.this.finish();
								}
							}).create().show();
		}
	}

	@Override
	public Context getContext() {
		// Gives RegisterAction this activity as its Context.
		return this;
	}
}
