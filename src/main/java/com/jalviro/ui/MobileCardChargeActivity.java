/*
 * Lists three mobile card types. A tap on one opens RechargeActionActivity as a mobile card charge
 * with that card's type code, then this screen closes.
 */
package com.jalviro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalviro.R;

public class MobileCardChargeActivity extends  BackActivity {
	private static final int[] SETTING_VIEW_ID = { 
		R.id.chinamobileCard,
		R.id.unioncommCard,
		R.id.telecommCard };
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
  	setContentView(R.layout.layout_mobile_card_list);
  	super.onInitialize();
  	
  	final TextView textView = (TextView) findViewById(R.id.title_on_menu);
  	textView.setText(getResources().getString(R.string.recharge_mobile_card));
  	
  	SettingsExtra.setOnTouchListener(this, createOnTouchListener(), 1, SETTING_VIEW_ID);
	}
	
	private View.OnTouchListener createOnTouchListener() {
		return new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				SettingsExtra.onTouch(v, event.getAction());
				if (event.getAction() == MotionEvent.ACTION_UP) {
					touchUp(v);
				}
				// Consumes every event, so the listener keeps receiving the gesture and sees the
				// ACTION_UP that triggers touchUp.
				return true;
			}
		};
	}
	
	/**
	 * Finds the touched view's index in SETTING_VIEW_ID; a view not in the list leaves it at 0.
	 * After the swap below, the first view sends card_type 1, the second sends 0 and the third
	 * sends 2.
	 */
	private void touchUp(View v) {
		int cardType = 0;
		for (int i = 0; i < SETTING_VIEW_ID.length; i++) {
			if (v.getId() == SETTING_VIEW_ID[i]) {
				cardType = i;
			}
		}
		// the first two view positions map to swapped card type codes
		if (cardType == 0) {
			cardType = 1;
		} else if (cardType == 1) {
			cardType = 0;
		}
		Intent intent = new Intent(this, RechargeActionActivity.class);
		intent.putExtra("pay_type", RechargeUI.MOBILE_CARD_CHARGE);
		intent.putExtra("card_type", cardType);
		startActivity(intent);
		finish();
	}
}
