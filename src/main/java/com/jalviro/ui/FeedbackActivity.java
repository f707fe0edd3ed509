/*
 * Collects feedback text, checks it, and posts it together with the user's phone number as a
 * URL-encoded form while a modal progress dialog is shown. onClick rejects text identical to the
 * last submission, text longer than 1024 characters, and blank text. isSubmitting blocks further
 * taps until onHttpResponse hands the outcome to feedBackSended, which closes the screen on
 * success. On failure it forgets the stored text so the same text can be sent again.
 */
package com.jalviro.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyInfoManager;

public class FeedbackActivity extends BackActivity implements
			View.OnClickListener, HttpManager.HttpListener {
	private ProgressDialog dialog;
	
	/**
	 * Limit measured in Java chars of the text, not in bytes.
	 */
	private static final int MAX_FEED_BACK_LEN = 1024;
	
	// 用于保存上次提交的内容，以避免重复提交
	private String feedBackContent;
	
	private boolean isSubmitting = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        feedBackContent = null;
        
        setContentView(R.layout.layout_feedback);
	
        super.onInitialize();
	
        View v = findViewById(R.id.feedbackBtn);
        v.setOnClickListener(this);

        // set title
        TextView title = (TextView) findViewById(R.id.title_on_menu);
        if (title != null) {
            title.setText(R.string.feed_back);			
        }
	}

    private void showProgressDlg(String title, String message) {
    	dialog = new ProgressDialog(this);
    	// The dialog cannot be cancelled by the user, so only feedBackSended removes it once the
    	// response arrives.
    	dialog.setCancelable(false);
    	dialog.setCanceledOnTouchOutside(false);
    	dialog.setTitle(title);
    	dialog.setMessage(message);
    	dialog.show();
    }
	
    private void hideProgressDlg() {
    	if (dialog != null) {
            dialog.cancel();
    	}
    	dialog = null;
    }
	
    // 检测是否重复提交，如果提交内容相同
    @Override
	public void onClick(View view) {
		// Taps are ignored while a request is in flight; the flag is cleared only in
		// feedBackSended.
		if (isSubmitting) {
			return;
		}
	
		EditText feedback = (EditText) findViewById(R.id.feedBackContent);
		String content = feedback.getText().toString();
	
		if (feedBackContent != null) {
    		if (content.equals(feedBackContent)) {
    			Toast.makeText(this, "重复提交", Toast.LENGTH_LONG).show();
    			return;
    		}
		}

		if (content.length() > MAX_FEED_BACK_LEN) {
			Toast.makeText(this, "内容过长", Toast.LENGTH_LONG).show();
			return;
		}

		// The text is stored before the blank check, so submitting the same blank text twice shows
		// the duplicate message the second time instead of the empty message.
		feedBackContent = content;
		if (feedBackContent.trim().length() == 0) {
			// empty content
			Toast.makeText(this, "没有内容", Toast.LENGTH_LONG).show();
			return;
		}
		
        isSubmitting = true;
		showProgressDlg("反馈", "正在提交反馈信息,请稍等...");
		sendFeedBack();
	}
	
    private void sendFeedBack() {
    	HttpValue value = new HttpValue(HttpValue.VALUE_OF_URL_ENCODING);
    	value.put("phone", MyInfoManager.sharedManager().phone);
    	value.put("content", feedBackContent);
    	
    	String url = JalviRoConfig.sharedConfig().getFeedbackServer();
		LogManager.i("FEEDBACK", "Send Feedback to:%s,content:%s", url, feedBackContent);
		new HttpManager(null, url, this).post(value, HttpValue.VALUE_OF_PLAT_STRING);    	
    }
	
    public void feedBackSended(int code) {
    	hideProgressDlg();
		isSubmitting = false;
		
    	if (code == 0) {
    		Toast.makeText(this, "提交成功", Toast.LENGTH_LONG).show();
    		finish();
    	} else {
    		Toast.makeText(this, "提交失败", Toast.LENGTH_LONG).show();
    		// Clearing the stored text after a failure lets the user resend the same content
    		// without hitting the duplicate check.
    		feedBackContent = null;
    	}	   	
    }
	
	@Override
	public void onHttpResponse(String postId, int ret, HttpValue value) {
		// Success requires both a zero result and a response body exactly equal to "feed_ok";
		// anything else counts as a failure.
		if (ret == 0 && value.getResponse().equals("feed_ok")) {
			feedBackSended(0);
		} else {
			feedBackSended(1);
		}
	}
}
