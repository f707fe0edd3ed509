/*
 * Runs one HTTP(S) POST on a new thread through HttpsClient and follows redirects, while a Timer
 * acts as a watchdog. Whichever of the worker and the watchdog reports first sets the result code,
 * and the later report is ignored. The listener is then called on the main looper with the
 * response wrapped in an HttpValue. The listener is held weakly, so a collected listener receives
 * nothing. Request state lives in fields, so each post overwrites the previous request's value,
 * timeouts and result.
 */
package com.jalviro.data;

import com.jalviro.ui.MainLooperHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HttpManager
{
    public static final int HTTP_OK = 0;
    public static final int HTTP_TIME_OUT = 1;
    public static final int HTTP_CONN_FAILED = 2;

    /**
     * Counted per post; reaching it ends the redirect chain as a failure.
     */
    public static final int MAX_REDIRECT_COUNT = 10;

    /**
     * The watchdog treats these as seconds, multiplying them by 1000.
     */
    public static final int DEFAULT_CONN_TIME_OUT = 10;
    public static final int DEFAULT_RECV_TIME_OUT = 20;

    private String url;
    private WeakReference<HttpListener> listener;
    private String postId;
    private int recvTimeOut;
    private int connTimeOut;
    private int ret;
    /**
     * -1 means the response type is derived from the request's type in onHttpResponse.
     */
    private int resValueType;
    private HttpsClient.HttpResult response;
    /**
     * Set by post and cleared by the first result, which makes that first result the only one
     * delivered.
     */
    private boolean isWaitingResponse;
    private Timer timer;
    private HttpsClient httpsClient;
    private HttpValue value;

    public interface HttpListener
    {
        void onHttpResponse(String postId, int ret, HttpValue response);
    }

    /**
     * No listener is stored, so a response is computed but never delivered to anyone.
     */
    public HttpManager(String url)
    {
        this.url = url;
        listener = null;
        this.postId = null;
        ret = 0;
        resValueType = -1;
        isWaitingResponse = false;
    }

    public HttpManager(String postId, String url, HttpListener listener)
    {
        this.url = url;
        if (listener != null)
        {
            this.listener = new WeakReference<>(listener);
        }
        this.postId = postId;
        ret = 0;
        resValueType = -1;
        isWaitingResponse = false;
    }

    public void post(HttpValue value)
    {
        post(value, DEFAULT_CONN_TIME_OUT,DEFAULT_RECV_TIME_OUT);
    }

    public void post(final HttpValue val, int resValType)
    {
        resValueType = resValType;
        post(val, DEFAULT_CONN_TIME_OUT,DEFAULT_RECV_TIME_OUT);
    }

    public void post(final HttpValue value, int connTime,
                     int recvTime, int resValType)
    {
        resValueType = resValType;
        post(value, connTime, recvTime);
    }

    /**
     * State is set and the watchdog started before the worker thread begins, so a fast result
     * still finds the timer to cancel.
     */
    public void post(final HttpValue value, int connTime, int recvTime)
    {
        this.value = value;
        ret = HTTP_OK;
        connTimeOut = connTime;
        recvTimeOut = recvTime;
        isWaitingResponse = true;
        startWaitingTimer();

        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                doHttpPost();
            }
        });

        thread.start();
    }

    private void startWaitingTimer()
    {

        // With the defaults, (10 + 20 + 5) * 1000 = 35000 ms, so the watchdog fires 5 s after both
        // client timeouts would have elapsed.
        int timeOut = (connTimeOut + recvTimeOut + 5) * 1000;
        LogManager.i("HTTP","start wait httptimer,out:%d", timeOut);
        if(timeOut != 0)
        {
            timer = new Timer();
            TimerTask task = new TimerTask()
            {
                public void run()
                {
                    onHttpTimeOut();
                }
            };
            timer.schedule(task,timeOut);
        }
    }

    /**
     * Cancels the client if one exists and reports a time-out; if the worker already delivered,
     * the flag check drops this report.
     */
    public void onHttpTimeOut()
    {
        if (httpsClient != null) {
            httpsClient.cancel();
        }

        LogManager.i("HTTP","http timeout");
        timer = null;
        onHttpOrHttpsResponse(new HttpsClient.HttpResult(HttpsClient.HttpResult.RESULT_TIME_OUT, null));
    }

    /**
     * Posts the body and then follows each redirect with an empty body. A redirect back to the
     * original URL fails at once. The counter reaches 10 on the tenth redirect, so at most 9
     * follow-up posts are made.
     */
    private void doHttpPost()
    {
        createHttpsClient();
        HttpsClient.HttpResult response = httpsClient.post(url, value.toString());
        Map<String, String> urlSet = new HashMap<>();
        urlSet.put(url, url);
        int redirectCount = 0;
        // reason 4: redirect, reason 3: connection failed
        while(response.reason == HttpsClient.HttpResult.RESULT_REDIRECT)
        {
            if(urlSet.get(response.redirectURL) != null)
            {
                response.reason = HttpsClient.HttpResult.RESULT_FAIL;
                break;
            }

            if((++redirectCount) >= MAX_REDIRECT_COUNT)
            {
                response.reason = HttpsClient.HttpResult.RESULT_FAIL;
                break;
            }

            LogManager.i("HTTP","redirect to url:%s",response.redirectURL);
            response = httpsClient.post(response.redirectURL, "");
        }

        onHttpOrHttpsResponse(response);
    }

    private void createHttpsClient()
    {
        httpsClient = new HttpsClient();
        httpsClient.connTimeOut = connTimeOut;
        httpsClient.recvTimeOut = recvTimeOut;
    }

    /**
     * Both the worker and the watchdog end here with their result. The synchronized flag check lets
     * only the first of them deliver it, and the later result is dropped. Reason 0 maps to HTTP_OK,
     * 2 to HTTP_TIME_OUT, and anything else or no response to HTTP_CONN_FAILED.
     */
    synchronized private void onHttpOrHttpsResponse(HttpsClient.HttpResult result)
    {
        LogManager.i("HTTP","http or https response,isWaitResponse:%s", isWaitingResponse);
        if (isWaitingResponse)
        {
            isWaitingResponse = false;
            response = result;
            if (timer != null)
            {
                LogManager.i("HTTP","cancel waiting timer");
                timer.cancel();
            }
            if (response == null)
            {
                ret = HTTP_CONN_FAILED;
            }
            else if (response.reason == HttpsClient.HttpResult.RESULT_OK)
            {
                ret = HTTP_OK;
            }
            else if (response.reason == HttpsClient.HttpResult.RESULT_TIME_OUT)
            {
                ret = HTTP_TIME_OUT;
            }
            else
            {
                ret = HTTP_CONN_FAILED;
            }

            MainLooperHandler.sharedHandler().performOnMainLooper(this, "onHttpResponse");
        }
    }

    /**
     * Runs on the main looper. An explicit resValueType wins; otherwise a URL-encoded request
     * expects a JSON Base64 response, and other requests expect their own type. The listener is
     * cleared after one call, so it is notified at most once.
     */
    public void onHttpResponse()
    {
        httpsClient = null;
        int valueType = resValueType;
        if (valueType < 0) {
            if (value.getValueType() == HttpValue.VALUE_OF_URL_ENCODING)
            {
                valueType = HttpValue.VALUE_OF_JSON_BASE64;
            }
            else
            {
                valueType = value.getValueType();
            }
        }
        LogManager.i("HTTP","http response,response:%s,valueType:%d",response,valueType);
        HttpListener httpListener = null;
        if (listener != null)
        {
            httpListener = listener.get();
        }

        if (httpListener != null)
        {
            httpListener.onHttpResponse(postId, ret, new HttpValue(response, valueType));
            listener.clear();
            listener = null;
            httpsClient = null;
        }
    }
}
