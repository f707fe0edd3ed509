/*
 * A recharge tab of the main activity. Touching one of four pay rows either opens a mobile-card
 * screen or fetches recharge items over HTTP into RechargeActionActivity's static lists, then
 * opens that activity, sometimes after AliApkManager checks or installs a component. A daily
 * sign-in posts to a sign server, stores the free points in ChargeDataManager and redraws the sign
 * area. A free-time offer runs as a state machine in offerState: a click marks it shown, resumed
 * starts it, and getUpdatePointsResult steps it through getting, spending and uploading points.
 * All HTTP replies come through onHttpResponse by post id, and every step shares the single
 * progressDlg field.
 */
package com.jalviro.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.AliApkManager;
import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.ChargeDataManager;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.LogManager;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.MySecurity;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.Statistics;
import com.jalviro.data.TipManager;
import com.jalviro.phone.PhoneManager;

public class RechargeUI extends TabContentUI implements View.OnClickListener, HttpManager.HttpListener,
        AliApkManager.AliApkListener {
    public static final int CREDIT_CARD_CHARGE = 0;
    public static final int BANK_CARD_CHARGE = 1;
    public static final int ALIPAY_CHARGE = 2;
    public static final int MOBILE_CARD_CHARGE = 3;
    /**
     * The order of ids matches the pay-type constants, so an id's index in this array is its pay
     * type.
     */
    private final static int[] SETTING_VIEW_ID = { R.id.creditCharge, R.id.bankCardCharge, R.id.alipayCharge,
            R.id.mobileCardCharge };
    /**
     * Set on each touch and read later by alipayStart, once the item list has arrived.
     */
    private int payType;
    /**
     * Created only on the non-web item path, and cleared when the user declines installation.
     */
    private AliApkManager aliApkManager = null;
    private ProgressDialog progressDlg = null;

    /**
     * Point total read in the GETTING step, used later to work out how many points the SPENDING
     * step consumed.
     */
    private int totalPoints = 0;

    private final static byte OFFER_STATE_IDLE = 0;
    private final static byte OFFER_STATE_SHOWING = 1;
    private final static byte OFFER_STATE_GETTING = 2;
    private final static byte OFFER_STATE_SPENDING = 3;
    private final static byte OFFER_STATE_UPLOADING = 4;
    /**
     * Free-time flow state: SHOWING after an offer click, GETTING on resume, then SPENDING and
     * UPLOADING, with IDLE after success or any failure.
     */
    private byte offerState = OFFER_STATE_IDLE;
    private final static String PUT_FREE_TIME = "PutFreeTime";
    private final static String SIGN_POST_ID = "Sign";

    private final static String GET_ALIPAY_ITEM = "GetAlipayItem";

    public RechargeUI(int id, MainActivity owner) {
        super(id, owner);
        // One touch listener is registered on all four pay rows.
        SettingsExtra.setOnTouchListener(owner, createOnTouchListener(), 1,
                SETTING_VIEW_ID);
        setSignListener(owner);
        setMoreFreeListener(owner);
    }

    @Override
    protected void initialize() {
        ViewGroup titleView = showTitleBar(R.id.rechargeTitle, true);
        LogManager.i("MainUI", "recharge ui initialize,titleview:%s", titleView);
        setTitle(titleView, R.string.recharge);
        showTopCommand(titleView, true, R.string.query_balance_temp);
        showTopHelp(titleView, true);
    }

    @Override
    public void onTopCommand() {
        // The balance query is handed to the owning activity.
        owner.get().startQueryBalance();
    }

    private View.OnTouchListener createOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SettingsExtra.onTouch(v, event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    rechargeTouchUp(v);
                }
                // Returning true consumes every event, so the row receives the whole gesture
                // including ACTION_UP.
                return true;
            }
        };
    }

    private void rechargeTouchUp(View v) {
        MainActivity activity = owner.get();
        if (activity != null) {
            int type = CREDIT_CARD_CHARGE;
            // An id not in the array leaves the type at CREDIT_CARD_CHARGE. For example,
            // alipayCharge sits at index 2 and yields ALIPAY_CHARGE.
            for (int i = 0; i < SETTING_VIEW_ID.length; i++) {
                if (v.getId() == SETTING_VIEW_ID[i]) {
                    type = i;
                }
            }
            payType = type;
            // The mobile-card path opens its own activity at once, with no network check or item
            // fetch here.
            if (type == MOBILE_CARD_CHARGE) {
                Intent intent = new Intent(activity, MobileCardChargeActivity.class);
                intent.putExtra("pay_type", payType);
                activity.startActivity(intent);
            } else {
                if (!NetworkManager.isNetworkValid(owner.get())) {
                    NetworkManager.showNetworkInvalid(owner.get());
                } else {
                    // The remaining types differ only in the dialog title. All three send the same
                    // item request, and its response decides the next step.
                    if (type == ALIPAY_CHARGE) {
                        showProgressDlg("支付宝充值", "正在取充值优惠...");
                    } else if (type == BANK_CARD_CHARGE) {
                        showProgressDlg("银行储蓄卡充值", "正在取充值优惠...");
                    } else if (type == CREDIT_CARD_CHARGE) {
                        showProgressDlg("信用卡充值", "正在取充值优惠...");
                    }
                    HttpValue httpValue = new HttpValue(HttpValue.VALUE_OF_URL_ENCODING);
                    httpValue.put("phone", MyInfoManager.sharedManager().phone);
                    String url = JalviRoConfig.sharedConfig().getAlipayItemServer();
                    new HttpManager(GET_ALIPAY_ITEM, url, this).post(httpValue);
                }
            }
        }
    }

    private void setSignListener(MainActivity owner) {
        View v = owner.findViewById(R.id.userSign);
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    private void showOrHideMoreFree() {
        View v = owner.get().findViewById(R.id.adOffer);
        if (v != null) {
            // The offer link is visible only when the configured more-free value is nonzero and
            // today's free points have been claimed.
            boolean show = JalviRoConfig.sharedConfig().getMoreFreeValue() != 0
                    && ChargeDataManager.sharedManager().getTodayFreePoint();
            LogManager.i("PAY", "show or hide morefree:%d,todayfree:%d,show:%s",
                    JalviRoConfig.sharedConfig().getMoreFreeValue(), ChargeDataManager.sharedManager().todayFreePoint,
                    show);
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void setMoreFreeListener(MainActivity owner) {
        View v = owner.findViewById(R.id.adOffer);
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.userSign) {
            signForFreePoint();
        } else if (v.getId() == R.id.adOffer) {
            int freeValue = JalviRoConfig.sharedConfig().getMoreFreeValue();
            // Value 1 opens the invite screen. Values 2 to 4 only mark the offer as shown, and
            // resumed() continues the flow when the tab comes back. Any other value does nothing.
            switch (freeValue) {
                case 1:
                    // view invite
                    ContactDetailActivity.startInviteContact(owner.get(), -1, null);
                    break;
                case 2:
                case 3:
                case 4:
                    offerState = OFFER_STATE_SHOWING;
                    break;
                default:
                    break;
            }
        }
    }

    private void signForFreePoint() {
        if (!NetworkManager.isNetworkValid(owner.get())) {
            NetworkManager.showNetworkInvalid(owner.get());
        } else {
            showProgressDlg("签到", "正在签到..");
            String url = JalviRoConfig.sharedConfig().getSignServer();
            HttpValue value = new HttpValue();
            value.put("phone", MyInfoManager.sharedManager().phone);
            value.put("token", PhoneManager.sharedManager().authenToken);
            new HttpManager(SIGN_POST_ID, url, this).post(value);
        }
    }

    private void onSignResponse(int ret, HttpValue v) {
        hideProgressDlg();
        // A missing result reads as -1 and is treated as a failure.
        int result = v.get("result", -1);
        if (result != 0) {
            Statistics.sign(owner.get(), result, 0);
            NetworkManager.showToastString(owner.get(), R.string.system_error);
        } else {
            int freePoint = v.getInt("value");
            // A missing scale defaults to 1, which means setFreePointValue shows no multiplier.
            int scale = v.get("scale", 1);
            ChargeDataManager.sharedManager().storeSignDay(freePoint, scale);
            // Both refreshes read the sign state that was just stored, so they must run after
            // storeSignDay.
            showSignBtnOrFreePointDay();
            showOrHideMoreFree();
            Statistics.sign(owner.get(), result, freePoint);
        }
    }

    private void onGetAlipayItemResponse(int ret, HttpValue v) {
        hideProgressDlg();
        if (ret == 0) {
            // The four lists are parallel by index, so all are cleared together and each loop pass
            // adds one entry to every list.
            RechargeActionActivity.alipayItems.clear();
            RechargeActionActivity.alipayAmount.clear();
            RechargeActionActivity.alipayItemsDesc.clear();
            RechargeActionActivity.alipayIds.clear();
            int webType = v.get("web", 0, 1);
            String item;
            for (int i = 0; i < v.valueSize("item"); i++) {
                item = v.getString("item", i);
                // The loop stops at the first missing item and keeps only the entries before it.
                if (item == null) {
                    break;
                }
                RechargeActionActivity.alipayItems.add(item);
                Double money = v.getDouble("money", i);
                RechargeActionActivity.alipayAmount.add(money);
                String desc = v.getString("desc", i);
                RechargeActionActivity.alipayItemsDesc.add(desc);
                int itemId = v.getInt("item_id", i);
                RechargeActionActivity.alipayIds.add(itemId);
            }

            RechargeActionActivity.alipayDefault = v.getInt("default");

            // An empty list ends the flow with a toast, although alipayDefault has already been
            // overwritten.
            if (RechargeActionActivity.alipayItems.size() == 0) {
                Toast.makeText(owner.get(), "未能取得充值优惠信息,请重试", Toast.LENGTH_LONG).show();
                return;
            }

            // A nonzero web type opens the recharge screen directly and skips the AliApkManager
            // checks.
            if (webType != 0) {
                alipayStart(webType);
                return;
            }

            aliApkManager = new AliApkManager(this, owner.get());
            // Only ALIPAY_READY continues to the recharge screen. An uninstalled state calls
            // installApk, and any other status shows a not-ready toast.
            int status = aliApkManager.checkAlipayStatus();
            if (status == AliApkManager.ALIPAY_READY) {
                alipayStart(webType);
            } else if (status == AliApkManager.ALIPAY_UNINSTALL) {
                // confirm install
                aliApkManager.installApk();
            } else {
                Toast.makeText(owner.get(), "系统未准备好", Toast.LENGTH_LONG).show();
            }
        } else {
            NetworkManager.showNetworkInvalid(owner.get());
        }
    }

    private void alipayStart(int webType) {

        MainActivity activity = owner.get();
        if (activity != null) {
            Intent intent = new Intent(activity, RechargeActionActivity.class);
            // pay_type is the type chosen at touch time, and pay_mode is the web type from the
            // item response.
            intent.putExtra("pay_type", payType);
            intent.putExtra("pay_mode", webType);
            activity.startActivity(intent);
        }
    }

    @Override
    public void selected() {
        // Each time the tab is selected, the sign state, tip text and offer link are redrawn from
        // stored data.
        super.selected();
        Statistics.switchToRecharge(owner.get());
        showSignBtnOrFreePointDay();
        showRechargeTip();
        showOrHideMoreFree();
    }

    private void showSignBtnOrFreePointDay() {
        MainActivity activity = owner.get();
        if (activity != null) {
            View signBtn = activity.findViewById(R.id.userSign);
            View signDay = activity.findViewById(R.id.userFreePointDay);
            boolean signedToday = ChargeDataManager.sharedManager().getTodayFreePoint();
            // The sign button and the day's free-point text are shown one at a time, never both.
            if (signedToday) {
                signBtn.setVisibility(View.GONE);
                signDay.setVisibility(View.VISIBLE);
                setFreePointValue();
            } else {
                signBtn.setVisibility(View.VISIBLE);
                signDay.setVisibility(View.GONE);
            }
        }
    }

    private void setFreePointValue() {
        String prefix = "已获赠";
        StringBuffer buffer = new StringBuffer();
        // With a scale above 1 the text shows the split of points by scale: 30 points at scale 3
        // gives "10x3=30". Otherwise it shows just "30".
        if (ChargeDataManager.sharedManager().todayScale > 1) {
            buffer.append(ChargeDataManager.sharedManager().todayFreePoint
                    / ChargeDataManager.sharedManager().todayScale).append('x')
                    .append(ChargeDataManager.sharedManager().todayScale).append('=');
        }
        buffer.append(ChargeDataManager.sharedManager().todayFreePoint);
        String value = buffer.toString();
        String tip = prefix + value + "分钟,明日继续";
        SpannableString spanString = new SpannableString(tip);
        MainActivity activity = owner.get();
        if (activity != null) {
            int tipColor = activity.getResources().getColor(R.color.bottom_txt_color);
            spanString.setSpan(new ForegroundColorSpan(tipColor), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The prefix and trailing text get the tip colour and the value gets red. The span
            // bounds come from the prefix and value lengths, so both strings must be built before
            // this point.
            int valueBegin = prefix.length();
            int valueEnd = valueBegin + value.length();
            spanString.setSpan(new ForegroundColorSpan(0xFFFF0000), valueBegin, valueEnd,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(tipColor), valueEnd, tip.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView desc = (TextView) activity.findViewById(R.id.userFreePointDay);
            desc.setText(spanString);
        }
    }

    private void showProgressDlg(String title, String message) {
        // The field holds only the newest dialog, and hideProgressDlg cancels that one.
        progressDlg = new ProgressDialog(owner.get());
        progressDlg.setCancelable(false);
        progressDlg.setCanceledOnTouchOutside(false);
        progressDlg.setTitle(title);
        progressDlg.setMessage(message);
        progressDlg.show();
    }

    private void setProgressDlgMessage(String message) {
        if (progressDlg != null) {
            progressDlg.setMessage(message);
        }
    }

    private void hideProgressDlg() {
        // This tolerates a null field, so failure paths may call it whether or not a dialog is
        // open.
        if (progressDlg != null) {
            progressDlg.cancel();
        }
        progressDlg = null;
    }

    @Override
    public void onHttpResponse(String postId, int ret, HttpValue value) {
        // Each reply is routed by the post id its request was created with; unknown ids are
        // ignored.
        if (postId.equals(SIGN_POST_ID)) {
            onSignResponse(ret, value);
        } else if (postId.equals(GET_ALIPAY_ITEM)) {
            onGetAlipayItemResponse(ret, value);
        } else if (postId.equals(PUT_FREE_TIME)) {
            onPutFreeTimeResponse(ret, value);
        }
    }

    private void showRechargeTip() {
        String title = TipManager.getLocalTipTitle(TipManager.TIP_OF_RECHARGE);
        String content = TipManager.getLocalTipContent(TipManager.TIP_OF_RECHARGE);
        // The tip views change only when both title and content are present.
        if (title != null && content != null) {
            TextView titleUI = (TextView) owner.get().findViewById(R.id.rechargeTipTitle);
            if (titleUI != null) {
                titleUI.setText(title);
            }
            TextView contentUI = (TextView) owner.get().findViewById(R.id.rechargeTip);
            if (contentUI != null) {
                contentUI.setText(content);
            }
        }
    }

    @Override
    public void checkingVersion(int status) {
        // Status 0 opens a version-check dialog, and any other status closes it.
        if (status == 0) {
            showProgressDlg("版本", "正在检查支付宝版本");
        } else {
            hideProgressDlg();
        }
    }

    @Override
    public void downloading(int status, long current) {
        LogManager.i("PAY", "status:%d,current:%d", status, current);
        if (status == AliApkManager.APK_STATUS_BEGIN) {
            showProgressDlg("下载", "正在下载支付宝安全控件");
        } else if (status == AliApkManager.APK_STATUS_END) {
            hideProgressDlg();
        } else {
            // Intermediate progress shows whole kilobytes, so current 204800 shows 200K. The
            // update is skipped if no dialog is open.
            if (progressDlg != null) {
                StringBuffer buffer = new StringBuffer("正在下载支付宝安全控件:");
                buffer.append(current / 1024).append("K");
                progressDlg.setMessage(buffer.toString());
            }
        }
    }

    @Override
    public void installConfirm() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(owner.get());
        dialog.setIcon(R.drawable.info);
        dialog.setTitle(owner.get().getResources().getString(R.string.confirm_install_hint));
        dialog.setMessage(owner.get().getResources().getString(R.string.confirm_install));
        dialog.setPositiveButton(R.string.btn_ok_caption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // aliApkManager may have been cleared by the cancel button before this runs.
                if (aliApkManager != null) {
                    aliApkManager.installAlipayApk();
                }
            }

        });
        dialog.setNegativeButton(owner.get().getResources().getString(R.string.btn_cancel_caption),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        aliApkManager = null;
                    }

                });
        dialog.show();
    }

    /**
     * Advances the free-time flow by one step per call, with offerState deciding what points
     * means. In GETTING it is the total, in SPENDING it is the balance after spending, and in
     * UPLOADING it is the minutes granted.
     */
    public void getUpdatePointsResult(int ret, int points) {
        // The progress dialog stays while the flow goes on, showing each step's message.
        if (ret == 0) {
            if (OFFER_STATE_SPENDING == offerState) {
                // Points used are the old total minus the new balance: 500 before and 120 after
                // gives 380 to upload. A result of zero or less means nothing was converted.
                int uploadPoints = totalPoints - points;
                if (uploadPoints <= 0) {
                    hideProgressDlg();
                    offerState = OFFER_STATE_IDLE;
                    Toast.makeText(owner.get(), "转换积分失败", Toast.LENGTH_LONG).show();
                } else {
                    offerState = OFFER_STATE_UPLOADING;
                    setProgressDlgMessage("正在上传免费信息");
                    // The upload's reply arrives at onPutFreeTimeResponse, which calls back here
                    // while the state is UPLOADING.
                    new HttpManager(PUT_FREE_TIME, JalviRoConfig.sharedConfig().getFreeUploadServer(), this)
                            .post(MySecurity.createFreeTimeValue(uploadPoints));
                }
            } else if (OFFER_STATE_GETTING == offerState) {
                // turn out points to money
                if (points == 0) {
                    // A total of zero points ends the flow at once with a toast.
                    offerState = OFFER_STATE_IDLE;
                    hideProgressDlg();
                    Toast.makeText(owner.get(), "您没有积分", Toast.LENGTH_LONG).show();
                } else {
                    offerState = OFFER_STATE_SPENDING;
                    // Kept so that the SPENDING step can compute the difference.
                    totalPoints = points;
                    setProgressDlgMessage("正在转换您的积分");
                }
            } else if (OFFER_STATE_UPLOADING == offerState) {
                offerState = OFFER_STATE_IDLE;
                hideProgressDlg();
                freeSuccess(points);
            } else {
                offerState = OFFER_STATE_IDLE;
                hideProgressDlg();
            }
        } else {
            // On failure the message is chosen by the step that failed. GETTING and any other
            // state use the default message.
            String message = "获取积分失败";
            if (OFFER_STATE_SPENDING == offerState) {
                message = "转换积分失败";
            } else if (OFFER_STATE_UPLOADING == offerState) {
                message = "上传免费信息失败";
            }
            offerState = OFFER_STATE_IDLE;
            hideProgressDlg();
            Toast.makeText(owner.get(), message, Toast.LENGTH_LONG).show();
        }
    }

    private void onPutFreeTimeResponse(int ret, HttpValue value) {
        if (ret != 0) {
            // send fail,
            getUpdatePointsResult(ret, 0);
        } else {
            // A missing result reads as 1, so it counts as a failure.
            int result = value.get("result", 1);
            if (result != 0) {
                getUpdatePointsResult(result, 0);
            }
            // A missing time defaults to 0 and is passed on as the granted minutes.
            int points = value.get("time", 0);
            getUpdatePointsResult(0, points);
        }
    }

    private void freeSuccess(int points) {
        Toast.makeText(owner.get(), "成功获取" + points + "分钟免费时长", Toast.LENGTH_LONG).show();
    }

    @Override
    public void resumed() {
        // Only a pending offer click starts the GETTING step. Later steps wait for
        // getUpdatePointsResult.
        if (offerState == OFFER_STATE_SHOWING) {
            offerState = OFFER_STATE_GETTING;
            showProgressDlg("免费电话", "正在获取您的积分");
        }
    }
}
