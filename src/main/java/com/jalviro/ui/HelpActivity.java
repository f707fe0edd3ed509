/*
 * Shows a help page in a G4WebView. startMe passes a help id and a title resource id as extras,
 * and onCreate sets the title and then loads the page with caching, JavaScript and a loading
 * dialog turned on.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;

/**
 * Help  
 *  
 *
 */
public class HelpActivity extends BackActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_help);
		super.onInitialize();
		
		TextView title = (TextView)findViewById(R.id.title_on_menu);
		// A missing extra or any negative value falls back to the help-center title.
		int titleId = getIntent().getIntExtra("help_title_id", -1);
		if (titleId < 0) {
			titleId = R.string.help_center;
		}
		
		if (title != null) {
			title.setText(titleId);
		}
		
		loadHelp();
		
	}
	
	private void loadHelp() {
		G4WebView helpWeb = (G4WebView)findViewById(R.id.layoutHelpWeb);
		if (helpWeb != null) {
			helpWeb.enableCache(true);
			helpWeb.showLoadingDialog(true);
			helpWeb.setLoadingDialogM(R.string.help_loading);
			helpWeb.enableJavaScript(true);
			
			int id = getIntent().getIntExtra("help_id", -1);
			// The base URL comes from the shared config key helpURL, with a built-in default; a
			// negative help id loads the base page with no query.
			StringBuffer url = new StringBuffer(JalviRoConfig.sharedConfig().get("helpURL", "https://api.helpdesk.example/help.php"));
			if (id >= 0) {
				url.append("?help=").append(id);
			}
			
			helpWeb.startLoad(url.toString());
		}
		
	}
	
	public static void startMe(Activity activity,int helpId,int helpTitleId) {
		Intent intent = new Intent(activity,HelpActivity.class);
		intent.putExtra("help_id", helpId);
		intent.putExtra("help_title_id", helpTitleId);
		activity.startActivity(intent);
	}
	
}
