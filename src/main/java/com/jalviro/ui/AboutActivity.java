/*
 * Shows an untitled about screen. It splits the native library version string from PhoneManager on
 * "#" and lists the library version, video support, instruction set and date. It also shows the
 * app's version name, and the OK button closes the screen.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.phone.PhoneManager;

public class AboutActivity extends Activity implements OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The no-title window feature has to be requested before setContentView, or the window
        // will not accept it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_about);

		TextView version = (TextView)findViewById(R.id.internal_version);
		String[] versions = PhoneManager.sharedManager().getVersion().split("#");
		StringBuffer s = new StringBuffer();
		// Field 1 is never shown. With fewer than five fields the buffer stays empty, so the label
		// is cleared rather than left with stale text.
		if (versions.length >= 5) {
			s.append("内部库信息:\n版本 ")
			.append(versions[0])
			.append("\n支持视频 ")
			.append(versions[3].contains("false") ? "否" : "是")
			.append("\n芯片指令集 ")
			.append(versions[2])
			.append("\n日期:")
			.append(versions[4]);
		}
		version.setText(s);
		
		View ok = findViewById(R.id.aboutOK);
		ok.setOnClickListener(this);
		
		TextView v = (TextView)findViewById(R.id.thisVersion);
		if (v != null) {
			v.setText(PhoneManager.sharedManager().versionName);
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
