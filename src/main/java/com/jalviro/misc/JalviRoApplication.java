/*
 * At process start, installs the crash handler and, when the app_prefix string resource equals one
 * fixed value, forces both the default locale and the resource locale to "yl".
 */
package com.jalviro.misc;

import android.app.Application;
import android.content.res.Configuration;

import com.jalviro.R;

import java.util.Locale;

public class JalviRoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		MyExceptionHandler myHandler = MyExceptionHandler.getInstance(); 
		// Runs right after super.onCreate, so crashes during the rest of startup already reach the
		// handler.
		myHandler.init(getApplicationContext());

		Configuration config = getBaseContext().getResources().getConfiguration();
		String language = getResources().getString(R.string.app_prefix);
		if(language.equals("云聊"))
		{
			Locale locale = new Locale("yl"); 
			Locale.setDefault(locale); 
			config.locale = locale; 
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
