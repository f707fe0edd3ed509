/*
 * Shows the user's remaining call minutes in two fields, first from amounts cached in the default
 * SharedPreferences and then from a balance server. onCreate fills the views from the cache, wires
 * the sign button, then sends one HTTP post. The response reaches onHttpResponse, which hides the
 * progress dialog and passes the amounts to queryRes, which caches them and redraws. The querying
 * flag is shared by startQuery and queryRes, so only one request is sent at a time and a response
 * is applied only while a query is open. Minutes are found by dividing each amount by the rate.
 */
package com.jalviro.ui;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.NetworkManager;
import com.jalviro.data.Statistics;
import com.jalviro.phone.PhoneManager;
import com.jalviro.phone.PhoneService;

public class QueryBalanceActivity extends BackActivity implements HttpManager.HttpListener
{
    /**
     * Tag given to HttpManager and compared in onHttpResponse to recognise this screen's response.
     */
    private static final String	QUERY_BALANCE_POST_ID	= "QueryBalance";
    private boolean			 querying;
    public ProgressDialog		progressDlg				= null;

    private final static String	LOADING					= "Loading...";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_query_balance);
        super.onInitialize();

        TextView title = (TextView) findViewById(R.id.title_on_menu);
        if (title != null)
        {
            title.setText(R.string.query_balance);
        }

        // Cached values are drawn before the request, so the fields are not empty while it runs.
        readBalance();

        setGotoSignListener();

        // Cleared before startQuery, which refuses to send while the flag is true.
        querying = false;
        startQuery();
    }

    private void showProgressDlg()
    {
        progressDlg = new ProgressDialog(this);
        progressDlg.setCancelable(false);
        progressDlg.setCanceledOnTouchOutside(false);
        progressDlg.setTitle(R.string.query_balance);
        progressDlg.setMessage("正在查询...");
        progressDlg.show();
    }

    private void hideProgressDlg()
    {
        progressDlg.cancel();
        progressDlg = null;
    }

    private void startQuery()
    {
        // Without a valid network only a notice is shown and querying stays false, so a later call
        // can still send.
        if (!querying)
        {
            if (!NetworkManager.isNetworkValid(this))
            {
                NetworkManager.showNetworkInvalid(this);
            }
            else
            {
                querying = true;
                showProgressDlg();
                HttpValue value = new HttpValue();
                value.put("phone", MyInfoManager.sharedManager().phone);
                value.put("token", PhoneManager.sharedManager().authenToken);

                String url = JalviRoConfig.sharedConfig().getBalanceServer();
                new HttpManager(QUERY_BALANCE_POST_ID, url, this).post(value);
            }
        }
    }

    @Override
    public void onHttpResponse(String postId, int ret, HttpValue value)
    {
        // Responses carrying any other postId are ignored.
        if (postId.equals(QUERY_BALANCE_POST_ID))
        {
            hideProgressDlg();
            if (ret != 0)
            {
                // When the request itself failed (ret != 0), the statistics call gets 100 in place
                // of a server result.
                Statistics.queryBalance(this, 100);
                NetworkManager.showNetworkInvalid(this);
            }
            else
            {
                int result = value.getInt("result");
                Statistics.queryBalance(this, result);
                // Any nonzero server result leaves both the shown values and the cache unchanged.
                if (result != 0)
                {
                    NetworkManager.showToastString(this, R.string.system_error);
                }
                else
                {
                    double usable = value.getDouble("a1");
                    double free = value.getDouble("a2");
                    int time = value.getInt("time");
                    double rate = value.getDouble("rate");
                    // The result argument is 0 here because the failure cases were handled above.
                    queryRes(0, usable, free, time, rate);
                }
            }
        }
    }

    private SpannableString createSpannableString(String value)
    {
        // The minutes suffix is appended, the number is coloured red and the suffix black; for
        // "24" the text has four characters, with 0..2 red and 2..4 black.
        SpannableString spanString = new SpannableString(value + "分钟");
        spanString.setSpan(new ForegroundColorSpan(0xFFFF0000), 0,
                value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spanString.setSpan(new ForegroundColorSpan(0xFF000000), value.length(),
                spanString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spanString;
    }

    private void setAccountA1(String a1)
    {
        TextView accountA1 = (TextView) findViewById(R.id.useablePoint);
        // A null value shows the loading text instead of a minute count.
        if (null == a1)
        {
            accountA1.setText(LOADING);
        }
        else
        {
            accountA1.setText(createSpannableString(a1));
        }
    }

    private void setAccountA2(String a2)
    {
        TextView accountA2 = (TextView) findViewById(R.id.freePoint);
        if (null == a2)
        {
            accountA2.setText(LOADING);
        }
        else
        {
            accountA2.setText(createSpannableString(a2));
        }
    }

    private void setGotoSignListener()
    {
        View v = findViewById(R.id.userSignGo);
        v.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                gotoSign();
            }
        });
    }

    private void gotoSign()
    {
        // Returns result code 20 to the calling activity and closes this screen.
        setResult(20);
        finish();
    }

    private String calcCallTime(float point, float rate)
    {
        String time;
        // A rate at or below 1e-8, including zero or a negative rate, gives "0" instead of
        // dividing by it.
        if (rate <= 0.00000001)
        {
            time = "0";
        }
        else
        {
            // The quotient is truncated toward zero: 12 points at rate 0.5 gives "24", and 10 at 3
            // gives "3".
            Float timeValue = point / rate;
            time = Integer.toString(timeValue.intValue());
        }
        return time;
    }

    private void storeBalance(double a1, double a2, int time, double rate)
    {
        // Minutes are drawn from the passed values first. The raw amounts and rate are then
        // cached, so readBalance can recompute the same minutes on the next launch.
        setAccountA1(calcCallTime((float) a1, (float) rate));
        setAccountA2(calcCallTime((float) a2, (float) rate));
        SharedPreferences prefs = PreferenceManager
            .getDefaultSharedPreferences(PhoneService.getPhoneService());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("b_a1", (float) a1);
        editor.putFloat("b_a2", (float) a2);
        editor.putFloat("b_rate", (float) rate);
        // commit writes synchronously before returning.
        editor.commit();
    }

    private void readBalance()
    {
        // Any exception while reading the preferences is swallowed and leaves the fields as they
        // were.
        try
        {
            SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(PhoneService.getPhoneService());

            // A missing b_a1 reads as -1, and any negative value shows both fields as 0 without
            // reading b_a2 or b_rate.
            float a1 = prefs.getFloat("b_a1", -1);
            if (a1 < 0.0f)
            {
                setAccountA1("0");
                setAccountA2("0");
            }
            else
            {
                float a2 = prefs.getFloat("b_a2", 0);
                float rate = prefs.getFloat("b_rate", 0);
                setAccountA1(calcCallTime(a1, rate));
                setAccountA2(calcCallTime(a2, rate));
            }
        }
        catch (Exception e)
        {
        }
    }

    private void queryRes(int result, double a1, double a2, int time,
            double rate)
    {
        // A response that arrives while no query is open is dropped. The flag is cleared before
        // storing, so another query may start afterwards.
        if (querying)
        {
            querying = false;
            if (0 == result)
            {
                storeBalance(a1, a2, time, rate);
            }
        }
    }
}
