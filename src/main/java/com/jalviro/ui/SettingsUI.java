/*
 * Settings tab inside MainActivity. Each button listed in SETTINGS_BUTTON_ID gets this object as
 * click listener, and onClick opens the matching screen, starts a friend invitation or checks for
 * an update. The header shows the user's phone and photo and is refreshed whenever the tab is
 * selected or resumed. An update check shows a modal progress dialog, posts to the server, and the
 * HTTP reply closes the dialog and then shows a toast or asks MainActivity for an upgrade dialog.
 */
package com.jalviro.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.Statistics;
import com.jalviro.phone.PhoneManager;

import java.io.File;

public class SettingsUI extends TabContentUI implements View.OnClickListener,
		HttpManager.HttpListener {
	private static final String POST_OF_CHECK_UPDATE = "CheckUpdate";
	/**
	 * Every id here must exist in the owner's layout and have a case in onClick; a missing view
	 * fails in setListener with a null button.
	 */
	private static final int[] SETTINGS_BUTTON_ID = {
			R.id.jalviroQueryBalance,
			R.id.callModeSet, 
			R.id.localAreaCodeSetting, 
			R.id.contactsRestore,
			R.id.checkUpdate,
			R.id.inviteFriends,			
			R.id.feedBack, 
			R.id.helpCenter,
			R.id.helpAndAbout, };
	// 检查版本更新提示进度条
	private ProgressDialog progressDlg = null;

	public SettingsUI(int id, MainActivity activity) {
		super(id, activity);
		for (int i = 0; i < SETTINGS_BUTTON_ID.length; i++) {
			setListener(SETTINGS_BUTTON_ID[i]);
		}
	}
	
	@Override
	protected void initialize() {
		setMyPhone();
		setMyImage();
		ViewGroup titlebar = showTitleBar(R.id.settingsTitle, true);
		setTitle(titlebar, R.string.settings);
		showTopCommand(titlebar, false, 0);
		showTopHelp(titlebar, false);
	}

	private void setMyPhone() {
		MainActivity activity = owner.get();
		if (activity != null) {
			TextView myphone = ((TextView) activity.findViewById(R.id.myPhone));
			myphone.setText(MyInfoManager.sharedManager().phone);
		}
	}

	public void setMyImage() {
		MainActivity activity = owner.get();
		Bitmap myImage = PhoneContactManager.sharedManager()
				.getLocalUserBitmap();
		// Unlike setMyPhone, this uses the activity without a null check. With no local bitmap,
		// the image view keeps whatever it showed before.
		ImageView photo = ((ImageView) activity.findViewById(R.id.myImage));
		if (myImage != null) {
			photo.setImageBitmap(myImage);
			Log.e("test", "set my image1 success");
		} else {
			Log.e("test", "set my image1 failed");
		}
	}

	private void showQueryBalance() {
		// 查询余额
		startActivityForResult(new Intent(owner.get(), QueryBalanceActivity.class), 1);
	}

	private void showCallModeSet() {
		// 呼叫模式
		this.startSetActivity(CallModeSetActivity.class);
	}

	private void showContactsRestore() {
		// 通讯录恢复
		startSetActivity(ContactRestoreActivity.class);
	}

	private void showFeedback() {
		// 问题反馈
		startSetActivity(FeedbackActivity.class);
	}

	private void showLocalAreaSetting() {
		// 归属地设置
		startSetActivity(LocalAreaCodeActivity.class);
	}

	private void showHelpAndAbout() {
		// 帮助与关于
		startSetActivity(AboutActivity.class);
	}

	private void showHelpCenter() {
		// 帮助中心
		startSetActivity(HelpActivity.class);
	}

	@Override
	public void onResultCode(int requestCode, int resultCode, Intent data) {
		// Result code 20 switches MainActivity to the recharge tab; the request code is not
		// checked, so any child result with that code does the same.
		if (resultCode == 20) {
			owner.get().selectTab(MainActivity.CONTENT_OF_RECHARGE);		
		}
	}
	private void startSetActivity(Class<?> cls) {
		MainActivity activity = owner.get();
		if (activity != null) {
			Intent intent = new Intent(activity, cls);
			activity.startActivity(intent);
		}
	}

	private void setListener(int buttonId) {
		MainActivity activity = owner.get();
		if (activity != null) {
			Button button = ((Button) activity.findViewById(buttonId));
			button.setOnClickListener(this);
		}
	}

	private void sendSMSToInviteFriends() {
		// The text is the recommend string with the download URL appended. It is handed to
		// SmsDetailActivity as the jalviro_recommend extra rather than sent from here.
		String url = JalviRoConfig.sharedConfig().getDownloadServer();
		
		String smscontent = owner.get().getResources()
				.getString(R.string.recommend_sms)
				+ url;
		Intent intent = new Intent(owner.get(), SmsDetailActivity.class);
		intent.putExtra("jalviro_recommend", smscontent);
		// 开始推荐

		MainActivity activity = owner.get();
		if (activity != null) {
			activity.startActivity(intent);
			// The recommendation is counted only when the activity was still there to start the
			// screen.
			Statistics.recommend(owner.get());
		}
	}

	/**
	 * Returns true if the folder already exists or mkdirs created it, and false only when creation
	 * fails.
	 */
	boolean isFolderExists(String strFolder) {
		File file = new File(strFolder);
		if (!file.exists()) {
			if (file.mkdirs()) {
				return true;
			} else
				return false;
		}
		return true;
	}

	private void showProgressDlg() {
		progressDlg = new ProgressDialog(owner.get());
		progressDlg.setTitle(R.string.check_update);
		// The user cannot dismiss it, so only hideProgressDlg in the reply closes it.
		progressDlg.setCancelable(false);
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setMessage("正在检查版本更新...");

		progressDlg.show();
	}

	private void hideProgressDlg() {
		progressDlg.cancel();
		progressDlg = null;
	}

	private void checkUpdate() {
		if (!NetworkManager.isNetworkValid(owner.get())) {
			NetworkManager.showNetworkInvalid(owner.get());
			return;
		}

		showProgressDlg();

		HttpValue value = new HttpValue();
		value.put("phone", MyInfoManager.sharedManager().phone);
		value.put("token", PhoneManager.sharedManager().authenToken);
		value.put("versionname", PhoneManager.sharedManager().versionName);
		value.put("versioncode", PhoneManager.sharedManager().versionCode);

		new HttpManager(POST_OF_CHECK_UPDATE,
				JalviRoConfig.sharedConfig().getCheckupdateServer(), this)
				.post(value);
	}
	
	private void onCheckUpdateResponse(int ret, HttpValue value) {
		// The dialog is closed first so both failure and success release the screen.
		hideProgressDlg();
		if (ret != 0) {
			NetworkManager.showNetworkInvalid(owner.get());
			return;
		}

		int update_type = value.getInt("upgrade_type");
		String update_message = value.getString("upgrade_message");
		String url = value.getString("upgrade_url");
		
		// Type 0 means no new version; any other type is passed on unchanged with its message and
		// URL to createUpgradeDialog.
		if (update_type == 0) {
			Toast.makeText(owner.get(), "没有发现新版本", Toast.LENGTH_LONG).show();
		} else {
			owner.get().createUpgradeDialog(update_type, update_message, url);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.helpCenter:
			showHelpCenter();
			break;
		case R.id.jalviroQueryBalance:
			showQueryBalance();
			break;
		case R.id.callModeSet:
			showCallModeSet();
			break;
		case R.id.localAreaCodeSetting:
			showLocalAreaSetting();
			break;
		case R.id.contactsRestore:
			showContactsRestore();
			break;
		case R.id.checkUpdate:
			checkUpdate();
			break;
		case R.id.inviteFriends:
			sendSMSToInviteFriends();
			break;
		case R.id.feedBack:
			showFeedback();
			break;
		case R.id.helpAndAbout:
			showHelpAndAbout();
			break;
		}
	}

	@Override
	public void selected() {
		// Header data is refreshed before the base class handles selection.
		setMyPhone();
		setMyImage();
		super.selected();
		Statistics.switchToSetting(owner.get());
	}

	@Override
	public void resumed() {
		setMyPhone();
		setMyImage();
	}

	@Override
	public void onHttpResponse(String postId, int res, HttpValue value) {
		// Only the check-update reply is handled; other post ids are ignored.
		if (postId.equals(POST_OF_CHECK_UPDATE)) {
			onCheckUpdateResponse(res, value);
		}
	}
}
