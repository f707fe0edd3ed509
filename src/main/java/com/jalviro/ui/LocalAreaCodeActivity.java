/*
 * Lets the user edit a local area code stored in the default shared preferences under
 * LocalAreaCode. onCreate fills the field with the stored value (empty if none) and puts the
 * cursor at its end, and the confirm button writes the text back and closes the screen.
 */
package com.jalviro.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.LogManager;

/**
 * Input local area code  
 * 
 */
public class LocalAreaCodeActivity extends BackActivity implements View.OnClickListener{

	EditText inputLocalAreaCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_local_areacode);
		super.onInitialize();

		View confirm = findViewById(R.id.confirmSet);
		confirm.setOnClickListener(this);

		TextView title = (TextView)findViewById(R.id.title_on_menu);
		if (title != null) {
			title.setText(R.string.localAreaCodeSetting);
		}
		inputLocalAreaCode = (EditText)findViewById(R.id.inputLocalAreaCode);
		String areaCode = PreferenceManager.getDefaultSharedPreferences(this).getString("LocalAreaCode", "");
		inputLocalAreaCode.setText(areaCode);
		inputLocalAreaCode.setSelection(inputLocalAreaCode.getText().length());
	}

	/**
	 * A null code is ignored; any other value, including an empty string, overwrites the stored
	 * one, and commit writes it synchronously.
	 */
	public static void writeLocalAreaCode(String areaCode,Context context) {
		LogManager.i("LOGIN", "write local area code:%s",areaCode);
		if (areaCode != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("LocalAreaCode", areaCode);
			editor.commit();
		}
	}

	
	@Override
	public void onClick(View v) {
		// The text is saved even when empty, which replaces the stored code with an empty string.
		writeLocalAreaCode(inputLocalAreaCode.getText().toString(), this);
		finish();
	}
}
