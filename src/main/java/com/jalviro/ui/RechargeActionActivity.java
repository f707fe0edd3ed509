/*
 * Runs one recharge screen, whose mode comes from the "pay_type", "card_type" and "pay_mode"
 * intent extras. In mobile-card mode the user picks a card channel and a face value through
 * ValueSelectActivity, types a serial and password, and the form is posted to the recharge server
 * while a countdown runs in the progress dialog. In every other mode the user ticks one row built
 * from the static alipay lists, an order request goes to the alipay server, and the reply opens
 * either an in-app web view or the AlipayManager SDK. HTTP replies arrive through onHttpResponse,
 * which routes them by post id. The progress dialog field, nowCheck, channelIndex and valueIndex
 * are shared by all these paths.
 */
package com.jalviro.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.alipay.android.AlipayManager;
import com.alipay.android.AlipayManager.AlipayListener;
import com.alipay.android.AlipayResult;
import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.ChargeDataManager;
import com.jalviro.data.ChargeDataManager.PayChannel;
import com.jalviro.data.ChargeDataManager.PayChannelLoadListener;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpManager.HttpListener;
import com.jalviro.data.HttpValue;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.Statistics;
import com.jalviro.data.TipManager;
import com.jalviro.data.ValueSelectManager;
import com.jalviro.data.ValueSelectManager.ValueX;
import com.jalviro.ui.WaitTimer.WaitTimerListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class RechargeActionActivity extends SettingsActivity implements
		OnClickListener, OnEditorActionListener, HttpListener,
		WaitTimerListener, PayChannelLoadListener, AlipayListener {
	/**
	 * Post ids tag each HttpManager request so that onHttpResponse can send its reply to the
	 * matching handler.
	 */
	private static final String		POST_OF_ALIPAY				=	"alipay";
	private static final String 	POST_OF_PRE_ALIPAY			= 	"pre_alipay";
	private static final String 	POST_OF_RECHARGE			=	"recharge";
	/**
	 * Loaded in the web view after the first payment page finishes: the credit list for
	 * credit-card charges and the debit list for bank-card charges.
	 */
	private static final String 	CREDIT_LIST_URL 			= 	"https://wappaygw.alipay.com/cashier/bank_list.htm?channelType=GATEWAY_CREDIT_CARD";
	private static final String 	BANK_LIST_URL				= 	"https://wappaygw.alipay.com/cashier/bank_list.htm?channelType=GATEWAY_DEBIT_CARD";
	/**
	 * Parallel lists indexed by row position: titles, descriptions, item ids and amounts. They are
	 * static, so they must be filled before this screen is created, because onCreate builds the
	 * rows from them.
	 */
	public static List<String> 	alipayItems    				=	new ArrayList<String>();
	public static List<String>	alipayItemsDesc				=	new ArrayList<String>();
	public static List<Integer>	alipayIds					=	new ArrayList<Integer>();
	public static final List<Double>	alipayAmount		=	new ArrayList<Double>();
	/**
	 * Row ticked when the screen opens; setCheckBoxCheck ignores it if it is not below the number
	 * of rows.
	 */
	public static int			alipayDefault				=	0;
	
	/**
	 * Base for the "help_id" extra; startHelpActivity adds a per-type offset to it.
	 */
	private static final int HELP_ID_BASE = 10;
	/**
	 * Group keys passed as "value_index" to ValueSelectActivity and to
	 * ValueSelectManager.getValue: 0 for face values, 1 for card channels.
	 */
	private static final byte	VV_VALUE_SEL				=	0;
	private static final byte	VV_CHANNEL_SEL				=	1;
	/**
	 * Request codes that onActivityResult uses to tell a channel pick from a value pick.
	 */
	private static final int	REQ_CHANNEL_SEL				=	11;
	private static final int	REQ_VALUE_SEL				=	12;
	
	/**
	 * onCreate makes this activity the click listener of each of these views that exists in the
	 * layout.
	 */
	private static final int[] 			ids		=	{
		R.id.rechargeBtn,
		R.id.layoutSelectCardProvince,
		R.id.layoutSelectCardValue,
	};
	
	/**
	 * The one progress dialog in use; hideProgressDlg cancels whichever dialog this field holds at
	 * the time.
	 */
	private ProgressDialog 			dialog;

	private int						payType;
	private int 					payMode;
	private int						cardType;
	private String					cardNum;	
	private String					cardPwd;
	
	/**
	 * Fee per minute of talk time, used by alipayPayOK to turn the paid fee into minutes;
	 * onAlipayResponse replaces it with the server's "rate" value, which also defaults to 0.06.
	 */
	private double					rate					=		0.06;
	
	/**
	 * Global channel index passed to ChargeDataManager.getPayChannel; it is -1 when the card group
	 * has no channels, and it is later set from the channel picker's result code.
	 */
	private int						channelIndex			=		0;
	
	/**
	 * -1 until a face value is picked; doRecharge refuses to send when the channel needs a value
	 * and getValue finds none.
	 */
	private int						valueIndex				=		-1;
	
	/**
	 * Exists only while a card recharge request is pending; it drives the countdown shown in the
	 * dialog.
	 */
	private WaitTimer				waitTimer;
	
	/**
	 * One checkbox per alipay row, in creation order, so a list position equals that row's tag
	 * index.
	 */
	private List<CheckBox>			itemCheckBox;
	/**
	 * Ticked row index, or -1 for none; alipayRecharge does nothing while it is negative.
	 */
	private int						nowCheck;
	
	@Override
	public int getLayoutRes() {
		return R.layout.layout_recharge_action;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.onInitialize();
		
		itemCheckBox        = 		new ArrayList<CheckBox>();
		
		payType     		= 		getIntent().getIntExtra("pay_type", 0);
		cardType     		= 		getIntent().getIntExtra("card_type", -1);
		payMode             =       getIntent().getIntExtra("pay_mode",0);
		// The help command is shown for every pay type except mobile card.
		showCommand(payType != RechargeUI.MOBILE_CARD_CHARGE, R.string.tutorials);
		
		hideStep(); 
		
		// Must be reset before setAlipayParams, because that method ends by ticking alipayDefault
		// through setCheckBoxCheck, which reads nowCheck.
		nowCheck 			= 		-1; 
		if (!isMobileCardCharge()) {
			setAlipayParams(payType); 
		} else {
			setCardParams( payType );
		}		
		for ( int i = 0; i < ids.length; ++ i ) {
			View v = findViewById( ids[i] );
			if ( v != null )		v.setOnClickListener(this);
		}
		// Channels load asynchronously; startLoad may show a dialog, and endLoad selects the
		// default channel of cardType.
		if ( isMobileCardCharge() )		ChargeDataManager.sharedManager().loadPayChannel(this);
		
		EditText password 	= 		(EditText) findViewById( R.id.cardPassword );
		// The keyboard action on the password field starts the recharge.
		password.setOnEditorActionListener(this);
		
		showRechargeActionTip();
	}
	
	private void startHelpActivity() {
		int id = R.string.bank_card_tutorials_title;
		if ( payType == RechargeUI.ALIPAY_CHARGE )			id = R.string.alipay_tutorials_title;
		else if ( payType == RechargeUI.CREDIT_CARD_CHARGE )	id = R.string.credit_card_tutorials_title;
		
		Intent intent = new Intent(this, HelpActivity.class);
		// Maps payType to a help offset: 0 becomes 2, and any other value n becomes n-1, so
		// payType 0 gives help_id 12 and payType 1 gives 10.
		int help_id = payType;
		if ( help_id == 0 )			help_id = 2;
		else						help_id = help_id - 1;
		intent.putExtra("help_id", HELP_ID_BASE + help_id);
		intent.putExtra("help_title_id", id);
		startActivity( intent );
	}
	
	@Override 
	public void onCommand() {
		startHelpActivity();
	}
	
	private boolean isMobileCardCharge() {
		return payType == RechargeUI.MOBILE_CARD_CHARGE;
	}
	
	/**
	 * Outside mobile-card mode the card step views are hidden; any that are missing from the
	 * layout are skipped.
	 */
	private void hideStep() {
		if (  !isMobileCardCharge() ) {
			int[] hides 		=			{
					R.id.rechargeStep1,
					R.id.rechargeStep2Txt,
			};
			for ( int i = 0; i < hides.length; ++ i ) {
				View v = findViewById( hides[i] );
				if ( v != null )		v.setVisibility( View.GONE );
			}
		}
	}
	/**
	 * Single entry point for the recharge button and the password action. Non-card modes go
	 * straight to alipayRecharge; card mode checks both fields and stores them in cardNum and
	 * cardPwd for doRecharge.
	 */
	private void recharge() {
		if ( !isMobileCardCharge() ) {
			alipayRecharge();
			return;
		}
		EditText card = (EditText)findViewById(R.id.cardSerial);
		EditText password = (EditText)findViewById(R.id.cardPassword);
		
		String cardSerial = card.getEditableText().toString();
		String cardPassword = password.getEditableText().toString();
		
		
		// If either field is empty, a toast is shown and no request is sent.
		if ( cardSerial.length() == 0 || cardPassword.length() == 0 ) {
			Toast.makeText(this, "请输入卡号和密码", Toast.LENGTH_LONG).show();
			return;
		}
		
		Log.i("Main", "Do recharge,serial:"+cardSerial+",type:"+payType);
		
		cardNum 				= 		cardSerial;
		cardPwd 				= 		cardPassword;
		doRecharge();
	}
	
	/**
	 * Not cancellable by back or outside taps, so the user stays on the dialog until a response or
	 * load end hides it; each call creates a new dialog.
	 */
	private void showProgressDlg( String title, String message ) {
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.show();
	}
	/**
	 * Nulling the field lets showLeftWaitSecond and later hide calls see that no dialog is
	 * showing.
	 */
	private void hideProgressDlg() {
		if ( dialog != null ) {
			dialog.cancel();
		}
		dialog 		= 	null;
	}
	
	/**
	 * Needs a ticked row and a valid login. It posts amount, user phone, pay mode and item id
	 * under POST_OF_ALIPAY, and onAlipayResponse handles the reply.
	 */
	private void alipayRecharge() {
		if ( nowCheck < 0 )		return;
		if ( !MyInfoManager.sharedManager().isValid() ) {
			Toast.makeText(this, "请退出以后重新登录", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Falls back to 30 when the amounts list is shorter than the ticked index; for example,
		// three titles with two amounts and row 2 ticked sends 30. The item id likewise falls back
		// to 0.
		double amount 			= 	30;
		if ( nowCheck < alipayAmount.size() ) {
			amount 				= 	alipayAmount.get( nowCheck );
		}
		int   itemId            =   0;
		if ( nowCheck < alipayIds.size() ) {
			itemId              =   alipayIds.get(nowCheck);
		}
		HttpValue httpValue     =   new HttpValue();
		httpValue.put("pay_amount", amount);
		httpValue.put("user_id", MyInfoManager.sharedManager().phone);
		httpValue.put("pay_mode", payMode);
		httpValue.put("item_id",itemId);
		
		LogManager.i("PAY", "SEND pay request,amount:%.2f,userid:%s,payMode:%d,itemId:%d",
				amount,
				MyInfoManager.sharedManager().phone,payMode,itemId);
		
		String url              =   JalviRoConfig.sharedConfig().getAlipayServer();
		new HttpManager(POST_OF_ALIPAY,url,this).
		post(httpValue);
		showProgressDlg( "充值中", "正在请求充值地址..." );
	}
	
	/**
	 * A time-out or connection failure replaces the server text with a resource string. Success
	 * means only that the shown text contains the success word "成功". Statistics gets 0 on success
	 * and 1 otherwise, and the value "0" when no face value is picked.
	 */
	private void onRechargeResponse( int ret, HttpValue value ) {
		hideProgressDlg();
		stopWaitTimer();
		
		String response 		=		value.getResponse();
		if ( ret == HttpManager.HTTP_TIME_OUT ) {
			response = getResources().getString(R.string.recharge_time_out);
		} else if ( ret == HttpManager.HTTP_CONN_FAILED ){
			response = getResources().getString(R.string.recharge_failed);
		}
		final boolean success = response.contains("成功");
		ValueX valuex = ValueSelectManager.getValue(VV_VALUE_SEL, valueIndex);
		Statistics.recharge(this, payType, valuex == null ? "0" : valuex.value, success ? 0 : 1);
		Dialog alertDialog =   new AlertDialog.Builder(this).
                setTitle(R.string.recharge_result).
                setMessage(response).
                setIcon(R.drawable.kuliao_icon).
                setPositiveButton(R.string.btn_ok_caption, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick( DialogInterface dialog, int i) {
                		dialog.cancel();
						// Only a successful recharge opens the balance query after the user
						// confirms.
						if (success) {
							startActivityForResult(new Intent(RechargeActionActivity.this, QueryBalanceActivity.class), 1);
						}
                	}
                }).
        create();
		
		
		alertDialog.show();
	}
	/**
	 * The picker lists the channels of cardType and returns the chosen index as its result code.
	 */
	private void startProvinceSelect() {
		Intent i 				=			new Intent(this, ValueSelectActivity.class);
		i.putExtra("value_index", VV_CHANNEL_SEL);
		i.putExtra("value_header", "选择充值卡类型");
		i.putExtra("group_id", cardType);
		i.putExtra("value_selected", channelIndex);
		startActivityForResult( i, REQ_CHANNEL_SEL );
	}
	/**
	 * Returns false when no channel is loaded for channelIndex, so the value picker stays closed.
	 */
	private boolean channelNeedSelectValue() {
		PayChannel channel 		= 			ChargeDataManager.sharedManager().getPayChannel(channelIndex);
		if ( channel == null )		return false;
		return 				channel.selectValue != 0;
	}
	/**
	 * A tap on the value row does nothing when the current channel needs no face value.
	 */
	private void startValueSelect() {
		if ( channelNeedSelectValue() ) {
			Intent i 			= 			new Intent(this, ValueSelectActivity.class);
			i.putExtra("value_tip", true);
			i.putExtra("value_index", VV_VALUE_SEL);
			i.putExtra("value_header", "选择面额");
			i.putExtra("value_selected", valueIndex);
			startActivityForResult(i, REQ_VALUE_SEL);
		}
	}
	
	/**
	 * Keeps the old label when the channel is null, but still updates which value view is visible.
	 */
	private void setCardChannel() {
		TextView view 			= 			(TextView)findViewById(R.id.cardProvince);
		PayChannel payChannel 	= 			ChargeDataManager.sharedManager().getPayChannel(channelIndex);
		if ( payChannel != null ) {
			view.setText(payChannel.channelName);
		}
		showCardValueView();
	}
	/**
	 * The first channel of the card group becomes the default; an empty group leaves -1, and
	 * doRecharge then shows its error toast.
	 */
	private void setDefaultCardChannel() {
		List<PayChannel> payChannels 		= 			ChargeDataManager.sharedManager().getPayChannelByGroup(cardType);
		if ( payChannels.size() > 0 ) {
			channelIndex = payChannels.get(0).channelIndex;
		} else {
			channelIndex = -1;
		}
		
		setCardChannel();
	}
	/**
	 * The selectable value view is shown only when a channel exists and requires a value;
	 * otherwise the fixed text view is shown.
	 */
	private void showCardValueView() {
		TextView viewNoSelect 		=			(TextView)findViewById(R.id.cardValueNoNeedSelect);
		TextView viewSelect 		=			(TextView)findViewById(R.id.cardValue);
		PayChannel channel 			= 			ChargeDataManager.sharedManager().getPayChannel(channelIndex);
		if ( channel == null || channel.selectValue == 0 ) {
			viewSelect.setVisibility(TextView.GONE);
			viewNoSelect.setVisibility( TextView.VISIBLE );
		} else {
			viewSelect.setVisibility(TextView.VISIBLE);
			viewNoSelect.setVisibility( TextView.GONE );
		}
	}
	private void setCardValue() {
		TextView view 			=			(TextView)findViewById( R.id.cardValue );
		ValueX value 			=			ValueSelectManager.getValue(VV_VALUE_SEL, valueIndex);
		if ( value != null ) {
			view.setText( value.desc );
		}
	}
	/**
	 * The chosen index arrives as resultCode, not as RESULT_OK. The request code 1 used for the
	 * balance query matches neither branch and is ignored.
	 */
	@Override
	protected void  onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( requestCode == REQ_CHANNEL_SEL ) {
			channelIndex 		= 			resultCode;
			setCardChannel();
		} else if ( requestCode == REQ_VALUE_SEL ) {
			valueIndex			=			resultCode;
			setCardValue();
		}
	}
	
	/**
	 * Sends the stored card data as a URL-encoded form. cardamount is the picked value, or "300"
	 * when the channel needs no selection. The countdown starts after the post is queued and is
	 * stopped in onRechargeResponse.
	 */
	private void doRecharge() {
		PayChannel payChannel 		=			ChargeDataManager.sharedManager().getPayChannel( channelIndex );
		if ( payChannel == null ) {
			Toast.makeText(this, "系统出错", Toast.LENGTH_LONG).show();
			return;
		} 
		
		ValueX value 				= 			null;
		if ( payChannel.selectValue != 0 ) {
			//选择了面额的
			value 					=			ValueSelectManager.getValue(VV_VALUE_SEL, valueIndex);
			if ( value == null ) {
				Toast.makeText(this, "需要选择卡面值", Toast.LENGTH_LONG ).show();
				return;
			}
		}
		
		showProgressDlg( "充值中", "正在请求充值，请稍候..." );
		HttpValue param 		= 			new HttpValue(HttpValue.VALUE_OF_URL_ENCODING);
		param.put("cardnum", cardNum);
		param.put("cardpwd", cardPwd);
		param.put("cardamount", value == null ? "300" : value.value);
		LogManager.i("PAY", "pay card type:%s",payChannel.channelId);
		param.put("cardtype", payChannel.channelId);
		param.put("sipid", MyInfoManager.sharedManager().sip);
		param.put("userid", MyInfoManager.sharedManager().phone);
		String url              =   JalviRoConfig.sharedConfig().getRechargeServer();
		new HttpManager(POST_OF_RECHARGE,url,this).
		post( param, 
				10, 120, HttpValue.VALUE_OF_PLAT_STRING );	
		startWaitTimer();
	}
	
	/**
	 * Row tags are set by createItemView as index strings, so parsing the tag gives the row
	 * position.
	 */
	private OnClickListener createItemListener() {
		return new OnClickListener() {
			@Override
			public void onClick( View view ) {
				setCheckBoxCheck(Integer.parseInt(view.getTag().toString()));
			}
		};
	}
	/**
	 * Works as single selection: it unticks the previous row and ticks the new one. An index at or
	 * past the checkbox count changes nothing. The description text changes only if
	 * alipayItemsDesc has an entry for that index.
	 */
	private void setCheckBoxCheck(int index) {
		if ( index >= itemCheckBox.size() )		return;
		
        
		if ( nowCheck >= 0 && nowCheck < itemCheckBox.size() ) {
			itemCheckBox.get(nowCheck).setChecked(false);
		}
		if ( index < itemCheckBox.size() ) {
			itemCheckBox.get(index).setChecked(true);
		}
		nowCheck 				= 		index;
		
		TextView v 				= 		(TextView) findViewById( R.id.desc_for_alipay_item );
		if ( index < alipayItemsDesc.size() ) {
			v.setText( alipayItemsDesc.get(index));
		}
		
	}
	

	/**
	 * Any payType outside the four known ones gives an empty title.
	 */
	private String getPayTitle() {
		int id   =  0;
		switch (payType) {
		case RechargeUI.CREDIT_CARD_CHARGE:
			id =  R.string.recharge_credit_card;
			break;
		case RechargeUI.BANK_CARD_CHARGE:
			id = R.string.recharge_bank_card;
			break;
		case RechargeUI.ALIPAY_CHARGE:
			id = R.string.recharge_alipay;
			break;
		case RechargeUI.MOBILE_CARD_CHARGE:
			id = R.string.recharge_mobile_card;
			break;
		default:
			return "";
		}
		return getResources().getString(id);
	}
	
	private void setCardParams(int payType) {
		showAlipayView( false );
		showCardView( true );
		setPayTitle(getPayTitle());
	}
	/**
	 * Builds one row per alipayItems entry. The first row gets the header background, the last the
	 * bottom one and the rest the middle one, so three items give header, middle, bottom, and a
	 * single item gets only the header.
	 */
	private void setAlipayParams(int payType) {
		showCardView( false );
		showAlipayView( true );
		setPayTitle(getPayTitle());

		ViewGroup item_root 		= 		getItemRoot();
		OnClickListener itemListener =		createItemListener();
		
		for ( int i = 0; i < alipayItems.size(); ++ i ) {
			int bg = 0;
			if ( i == 0 ) {
				bg = R.drawable.personal_header;
			} else if ( i == alipayItems.size() - 1 ) {
				bg = R.drawable.personal_bottom;
			} else {
				bg = R.drawable.personal_middle;
			}
			View v = createItemView( alipayItems.get(i), i, bg );
			v.setOnClickListener( itemListener );
			item_root.addView( v );
		}
        // Runs after the loop because setCheckBoxCheck needs itemCheckBox to be filled.
        setCheckBoxCheck(alipayDefault);
	}
	/**
	 * Each row's checkbox is appended to itemCheckBox, so its list position equals the tag index.
	 * If the inflated root is not a ViewGroup, no checkbox is added and null is returned.
	 */
	private View createItemView( String itemTitle, int index, int bg ) {
		LayoutInflater inflater = 		getLayoutInflater();
		View v                  = 		inflater.inflate( R.layout.layout_recharge_alipay_item, null );
		v.setTag( Integer.toString(index) );
		v.setBackgroundResource( bg );
		if ( v instanceof ViewGroup ) {
			ViewGroup group 	  =		  (ViewGroup)v;
			TextView textView 	  =		  (TextView) group.findViewById(R.id.alipayRechargeItemText);
			textView.setText( itemTitle );
			CheckBox checkBox 	  =		  (CheckBox) group.findViewById(R.id.alipayRechargeItemCheck);
			itemCheckBox.add( checkBox );
		} else {
			v = null;
		}
		return v;
	}
	private void showCardView( boolean visible ) {
		View v 			  		= 		findViewById( R.id.rechargeCard );
		if ( v != null )		v.setVisibility( visible ? View.VISIBLE : View.GONE );
	}
	private void showAlipayView( boolean visible ) {
		View v					= 		findViewById( R.id.rechargeAlipay );
		if ( v != null )		v.setVisibility( visible ? View.VISIBLE : View.GONE );
	}
	private void setPayTitle( String title ) {
		TextView textView 		=		(TextView) findViewById(R.id.title_on_menu);
		textView.setText(title);
	}
	@Override
	public void onClick(View view) {
		switch ( view.getId() ) {
		case R.id.rechargeBtn:
			recharge();
			break;
		case R.id.layoutSelectCardProvince:
			startProvinceSelect();
			break;
		case R.id.layoutSelectCardValue:
			startValueSelect();
			break;
		}
	}

	/**
	 * Any editor action from the password field starts the recharge; returning false lets the
	 * default action handling go on.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.i("Recharge", "action:"+actionId);
		if ( v.getId() == R.id.cardPassword ) {
			recharge();
		}
		return false;
	}
	
	private ViewGroup getItemRoot() {
		return (ViewGroup)findViewById( R.id.rechargeAlipayItemRoot );
	}
	
	/**
	 * Chooses the card tip for mobile card, the alipay tip for ALIPAY_CHARGE, and the bank tip for
	 * the other types, including credit card. An empty title or content hides its view.
	 */
	private void showRechargeActionTip() {
		TextView titleView = (TextView) findViewById(R.id.rechargeActionTipTitle);
		TextView contentView = (TextView) findViewById(R.id.rechargeActionTip);
		
		int tipId = TipManager.TIP_OF_CARD_RECHARGE;
		if ( !isMobileCardCharge() ) {
			if ( payType == RechargeUI.ALIPAY_CHARGE ) {
				tipId = TipManager.TIP_OF_ALIPAY_RECHARGE;
			} else {
				tipId = TipManager.TIP_OF_BANK_RECHARGE;
			}
		}
		
		String title = TipManager.getLocalTipTitle(tipId);
		String content = TipManager.getLocalTipContent(tipId);
		
		if ( titleView != null ) {
			if ( !TextUtils.isEmpty(title) ) {
				titleView.setText(title);
			} else {
				titleView.setVisibility( View.GONE );
			}
		}
		
		if ( contentView != null ) {
			if ( !TextUtils.isEmpty(content) ) {
				contentView.setText(content);
			} else {
				contentView.setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * Web view state: loadingFinished is false between onPageStarted and a non-redirect finish.
	 * redirect marks a URL override made while a page is still loading, so the next onPageFinished
	 * is skipped. bank_card_pay_visit_list makes the bank list load only once.
	 */
	boolean loadingFinished = true;
	boolean redirect 		= false;
	boolean bank_card_pay_visit_list = false;
	/**
	 * Swaps the normal layout for the web view, turns on JavaScript, and hands downloads to an
	 * ACTION_VIEW intent.
	 */
	private void showAlipayWebView( final String url ) {
		findViewById(R.id.layoutNormalRecharge).setVisibility(View.GONE);
		
		WebView wv 				= 		(WebView)findViewById( R.id.layoutAlipayRechargeWeb );
		wv.setVisibility( View.VISIBLE );
		wv.requestFocus(View.FOCUS_DOWN);
		
		WebSettings settings 	= 		wv.getSettings();
		
		settings.setJavaScriptEnabled(true);
		wv.setDownloadListener( new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			
		});
		wv.setWebViewClient( new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url ) {
				LogManager.i("HTTP", "Should Override Loading URL:%s", url);
				if ( !loadingFinished ) {
				    LogManager.i("HTTP", "this url is redirect");
					redirect = true;
				}
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted( WebView view, String url, Bitmap favicon ) {
				loadingFinished = false;
				LogManager.i("HTTP", "start loading url:%s", url);
			}
			
			@Override
			public void onPageFinished( WebView view, String url ) {
				LogManager.i("HTTP", "page:%s finished,rediect:%s", url, redirect);
				if ( !redirect ) {
					loadingFinished = true;
					if ( payType == RechargeUI.BANK_CARD_CHARGE || payType == RechargeUI.CREDIT_CARD_CHARGE) {
						if ( !bank_card_pay_visit_list ) {
							String bankListUrl = BANK_LIST_URL;
							if (payType == RechargeUI.BANK_CARD_CHARGE) {
								bankListUrl = BANK_LIST_URL;
							} else {
								bankListUrl = CREDIT_LIST_URL;
							}
							//在这里同步COOKIE
							setURLCookie(url, bankListUrl);
							bank_card_pay_visit_list = true;
							view.loadUrl( bankListUrl );
							LogManager.i("HTTP", "start loading banklist:%s", bankListUrl);
						} else {
							LogManager.i("HTTP", "connect to alipay ok");
							endOfAlipayRecharge();
						}
					} else {
						LogManager.i("HTTP", "connect to alipay ok");
						endOfAlipayRecharge();
					}
				} else {
					redirect = false;
				}
			}
			
			@Override
			public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
			
		});
		
		// Each dialog opened here is hidden by endOfAlipayRecharge when the last page finishes.
		if ( payType == RechargeUI.ALIPAY_CHARGE ) {
			showProgressDlg( "支付宝充值", "正在连接支付宝网站..." );
		} else if ( payType == RechargeUI.BANK_CARD_CHARGE ){
			showProgressDlg( getResources().getString(R.string.recharge_bank_card), "正在获取银行卡列表..." );
		} else if ( payType == RechargeUI.CREDIT_CARD_CHARGE ) {
			showProgressDlg( getResources().getString(R.string.recharge_credit_card),  "正在获取银行卡列表..." );
		}
		wv.loadUrl(url);
	}
	/**
	 * Reports the amount in hundredths using Double.toString, so 30.0 becomes "3000.0"; with no
	 * ticked row it reports "0". The type and status sent are fixed at 3.
	 */
	private void endOfAlipayRecharge() {
		hideProgressDlg();
		String amount = "0";
		if ( nowCheck >= 0 && nowCheck < alipayAmount.size() ) {
			Double d = alipayAmount.get(nowCheck) * 100;
			amount = d.toString();
		}
		Statistics.recharge(this, 3, amount, 3);
	}
	
	/**
	 * Syncs before reading and after writing, then copies the whole cookie string of fromURL onto
	 * toURL.
	 */
	private void setURLCookie( String fromURL, String toURL ) {
		CookieSyncManager syncManager = CookieSyncManager.createInstance(this);
		syncManager.sync();
		CookieManager cookieManager = 	CookieManager.getInstance();
		String cookie				=   cookieManager.getCookie(fromURL);
		LogManager.i("HTTP", "Cookie copied to:%s", toURL);
		cookieManager.setCookie( toURL, cookie );
		syncManager.sync();
	}
	/**
	 * A non-zero ret shows the network error. With result 0, a non-zero payMode opens the returned
	 * url in the web view, and payMode 0 passes "data" to the SDK after taking "rate". Any other
	 * result only hides the dialog.
	 */
	private void onAlipayResponse( int ret, HttpValue value ) {
		hideProgressDlg();
		LogManager.i("PAY", "AlipayResponse,ret:%d", ret);
		if ( ret != 0 ) {
			NetworkManager.showNetworkInvalid(this);
			return;
		}
		int result 			= 			value.getInt("result");
		if ( result == 0 ) {
			if ( payMode != 0 ) {
				String url 		=			value.getString("url");
				if ( url != null ) {
					showAlipayWebView( url );
				}
				
			} else {
				String data 		= 			value.getString("data");
				rate 				= 			value.get("rate", 0.06);
				if ( data == null ) {
					Toast.makeText(this, "请求充值数据失败", Toast.LENGTH_LONG).show();
				} else {
					controlAlipay( data );
				}
			}			
		}
	}
	
	private AlipayManager alipayManager = null;
	private void onPreAlipayResponse( int ret, HttpValue value ) {
		
	}
	/**
	 * A new AlipayManager is made for each payment; its result returns through alipayPayOK, with
	 * this activity supplied by getContext.
	 */
	private void controlAlipay( String data ) {
		alipayManager 			= 			new AlipayManager(this);
		alipayManager.pay(data);
	}
	/**
	 * Post ids that match none of the three constants are ignored.
	 */
	@Override
	public void onHttpResponse(String postId, int ret, HttpValue value) {
		if ( postId.equals( POST_OF_ALIPAY ) ) {
			onAlipayResponse(ret, value);
		} else if ( postId.equals( POST_OF_RECHARGE ) ) {
			onRechargeResponse(ret, value);
		} else if ( postId.equals( POST_OF_PRE_ALIPAY ) ) {
			onPreAlipayResponse( ret, value );
		}
	}
	/**
	 * Counts down 125 seconds; onSecond writes each remaining value into the progress dialog.
	 */
	private void startWaitTimer()				{
		waitTimer 			= 		new WaitTimer(this);
		waitTimer.start( 125 );
	}
	private void stopWaitTimer()				{
		if ( waitTimer != null )		waitTimer.stop();
		waitTimer			= 		null;
	}
	/**
	 * At zero it clamps the display to 0 and drops the timer reference, but the dialog stays until
	 * the response arrives.
	 */
	@Override
	public void onSecond(int nowSecond) {
		if ( nowSecond <= 0 ) {
			waitTimer		= 		null;
			nowSecond		= 		0;
		}
		showLeftWaitSecond( nowSecond );
	}
	private void showLeftWaitSecond( int second ) {
		if ( dialog != null ) {
			StringBuffer buffer = 		new StringBuffer();
			buffer.append("正在请求充值，请稍候[").append(second).append("]...");
			dialog.setMessage(buffer.toString());
		}
	}

	/**
	 * Only a remote load shows a dialog; other modes go straight to endLoad.
	 */
	@Override
	public void startLoad(int loadMode) {
		if ( loadMode == ChargeDataManager.PAY_CHANNEL_LOAD_REMOTE ) {
			showProgressDlg( "取卡充值通道", "正在获取充值卡信息" ); 
		}
	}

	/**
	 * Hiding is harmless when no dialog is showing; the default channel is picked once the
	 * channels are available.
	 */
	@Override
	public void endLoad() {
		hideProgressDlg();
		setDefaultCardChannel();
	}

    @Override
    public void alipayPayOK(int result, String payString) {
        LogManager.i("PAY", "result:%d,string:%s", result, payString);
        AlipayResult res = new AlipayResult(result, payString);
        
        StringBuffer message = new StringBuffer();
        if ( !res.isSuccess() ) {
        	message.append("充值失败");
        } else {
        	int minute = Double.valueOf( res.getFee() / rate ).intValue();
        	message.append("成功充值").append(res.getFee()).append("元,获得").append(minute).append("分钟酷聊时长,请稍等几分钟查询余额");
        }
        
        Dialog alertDialog =   new AlertDialog.Builder(this).
                setTitle(R.string.recharge_result).
                setMessage(message).
                setIcon(R.drawable.kuliao_icon).
                setPositiveButton(R.string.btn_ok_caption, new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick( DialogInterface dialog, int i) {
                		dialog.cancel();
                	}
                }).
        create();
		alertDialog.show();
    }
    
    
    /**
     * Gives the AlipayListener callback this activity as its Context.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
