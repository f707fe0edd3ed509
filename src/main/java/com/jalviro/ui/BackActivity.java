/*
 * Base activity for screens with a shared header: a back control that finishes the activity, a
 * title, and an optional top command button whose clicks go to onCommand. Every lookup goes
 * through findViewById, so subclasses must call onInitialize and the header methods after
 * setContentView. Each method quietly does nothing when the layout lacks the view.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalviro.R;

public class BackActivity extends Activity {
	public void onInitialize() {
		View v = findViewById(R.id.backToOwner);
		
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
	}
	
	public void setHeaderTitle(String title) {
		TextView tv = (TextView)findViewById(R.id.title_on_menu);
		
		if (tv != null) {
			tv.setText(title);
		}
	}
	
	public void setHeaderTitle(int titleId) {
		setHeaderTitle(getResources().getString(titleId));
	}
	

	/**
	 * Default does nothing; subclasses that show the command button override this to act on its
	 * clicks.
	 */
	public void onCommand() {		
	}
	
	/**
	 * Hiding only sets both views to GONE; the click listener attached by an earlier show stays in
	 * place.
	 */
	public void showCommand(boolean show, String cmd) {
		View divideRight = findViewById(R.id.topCommandDivideRight);
		Button cmdButton = (Button)findViewById(R.id.topCommand);
		
		if (show) {
			if (divideRight != null) {
				divideRight.setVisibility(View.VISIBLE);
			}
			
			if (cmdButton != null) {
				cmdButton.setVisibility(View.VISIBLE);
				cmdButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onCommand();
					}
				});
				
				cmdButton.setText(cmd);
			}
		} else {
			if (divideRight != null) {
				divideRight.setVisibility(View.GONE);
			}
			
			if (cmdButton != null) {
				cmdButton.setVisibility(View.GONE);
			}
		}
	}

	public void showCommand(boolean show, int resId) {
		showCommand(show, getResources().getString(resId));
	}
}
