/*
 * Fetches the app's server configuration by posting the device serial to the main server, retries
 * a set number of times, and then serves each setting with a built-in default. createConfigs
 * queues a listener and starts a fetch only if none is running; callers arriving mid-fetch just
 * join the queue. onHttpResponse either stores the whole response and reports success, or goes
 * through onConfigFAIL, which retries or reports failure. onConfigValid tells every queued
 * listener and empties the queue. All getters read configValue and fall back to their default when
 * a key is absent.
 */
package com.jalviro.data;

import java.util.ArrayList;
import java.util.List;

/**
 * ctalker config
 */
public class JalviRoConfig implements HttpManager.HttpListener {
    /**
     * sip server address
     */
    public final static String DEFAULT_SIP_SERVER = "203.0.113.10";
    /**
     * sip server port
     */
    public final static int DEFAULT_SIP_PORT = 8880;
    /**
     * These are the values getMoreFreeValue can return; it yields 0 when the response has no
     * freeEnable entry.
     */
    public final static int MORE_FREE_DISABLE = 0;
    public final static int MORE_FREE_INVITE = 1;
    public final static int MORE_FREE_OFFER_ALL = 2;
    public final static int MORE_FREE_OFFER_SW = 3;
    public final static int MORE_FREE_OFFER_GAME = 4;
    /**
     * Fallback used by getInvitePresent when the response lacks invitePresent.
     */
    public final static int DEFAULT_INVITE_PRESENT = 10;
    /********************************************
     * default server address
     *********************************************/
    /**
     * server address to get config
     */
    public final static String MAIN_SERVER = System.getProperty("jalviro.server", "https://api.voicecall.example") + "/mains.php";
    /**
     * Each default below is returned by its matching getter whenever the stored response has no
     * entry under the corresponding KEY_OF_ name. The base of MAIN_SERVER above can be replaced
     * through the jalviro.server system property, and a fixed path is appended to it.
     */
    public final static String DEFAULT_RECHARG_ADDR = "https://api.voicecall.example:8789/MobileCardCharge/";
    public final static String DEFAULT_SIGN_ADDR = "https://api.voicecall.example/sign.php";
    public final static String DEFAULT_VERIFY_CODE_ADDR = "https://api.voicecall.example/verifycode.php";
    public final static String DEFAULT_REGISTER_ADDR = "https://api.voicecall.example/register.php";
    public final static String DEFAULT_BALANCE_ADDR = "https://api.voicecall.example/balance.php";
    public final static String DEFAULT_CALL_BACK_ADDR = "https://api.voicecall.example:8789/CallBack/";
    public final static String DEFAULT_BACK_ADDR = "https://api.voicecall.example/backcontacts.php";
    public final static String DEFAULT_RESTORE_ADDR = "https://api.voicecall.example/restorecontacts.php";
    public final static String DEFAULT_FEEDBACK_ADDR = "https://api.voicecall.example/feedback.php";
    public final static String DEFAULT_FREE_UPLOAD_ADDR = "https://api.voicecall.example/free_upload.php";
    public final static String DEFAULT_SIP_SYNCHRONIZE_ADDR = "https://api.voicecall.example/sipget.php";
    public final static String DEFAULT_HELP_ADDR = "https://api.voicecall.example/help.php";
    public final static String DEFAULT_PAY_CHANNEL_ADDR = "https://api.voicecall.example/pay_channel.php";
    public final static String DEFAULT_LOGIN_SERVER = "https://api.voicecall.example/login.php";
    public final static String DEFAULT_EXCEPTION_SERVER = "https://api.voicecall.example/exception.php";
    public final static String DEFAULT_DOWNLOAD_SERVER = "https://voicecall.example/d.php";
    public final static String DEFAULT_CHECK_UPDATE_ADDR = "https://api.voicecall.example/checkupdate.php";
    public final static String DEFAULT_ALIPAY_ITEM = "https://api.voicecall.example/alipay/alipay_item.php";
    public final static String DEFAULT_TIP_ADDR = "https://api.voicecall.example/tip.php";
    public final static String DEFAULT_ALIPAY_ADDR = "https://api.voicecall.example/alipay/alipay_request.php";
    public final static String DEFAULT_JALVIRO_SERVICE_CONTACT = "https://api.voicecall.example/jalviro_contact.php";
    public final static String DEFAULT_SMS_PUSH_ADDR = "https://api.voicecall.example/smspush_ex.php";
    public final static String DEFAULT_SMS_PULL_ADDR = "https://api.voicecall.example/smspull.php";
    public final static String DEFAULT_REGISTER_SMS_INFO_ADDR = "https://api.voicecall.example/register_sms.php";
    public final static String DEFAULT_REGISTER_INFO_ADDR = "https://api.voicecall.example/register_info.php";
    public final static String DEFAULT_INVITE_INFO_ADDR = "https://api.voicecall.example/invite_info.php";
	/**
	 * key for config entry
	 */
	public final static String KEY_OF_RECHARG_ADDR = "rechargeServer";
	/**
	 * These keys are looked up in configValue, and each is paired with a default in its getter;
	 * for example, sipServer goes with DEFAULT_SIP_SERVER and sipPort with DEFAULT_SIP_PORT.
	 */
	public final static String KEY_OF_SIP_SERVER = "sipServer";
	public final static String KEY_OF_SIP_PORT = "sipPort";
	public final static String KEY_OF_SIGN_ADDR = "signServer"; // sign
	// address
	public final static String KEY_OF_BALANCE_ADDR = "balanceServer";
	public final static String KEY_OF_CALL_BACK_ADDR = "callBackServer";
	public final static String KEY_OF_VERIFY_CODE_ADDR = "verifyCodeServer";
	public final static String KEY_OF_REGISTER_ADDR = "registerServer";
	public final static String KEY_OF_BACK_ADDR = "backServer";
	public final static String KEY_OF_RESTORE_ADDR = "restoreServer";
	public final static String KEY_OF_FEEDBACK_ADDR = "feedBackServer";
	public final static String KEY_OF_HELP_ADDR = "helpURL";
	public final static String KEY_OF_SIP_SYNCHRONIZE_ADDR = "sipSynchronizedServer";
	public final static String KEY_OF_LOGIN_SERVER = "loginServer";
	public final static String KEY_OF_EXCEPTION_SERVER = "exceptionServer";
	// one key activate flag
	public final static String KEY_OF_ONE_KEY_ACTIVATE = "oneKeyActivate";
	public final static String KEY_OF_DOWNLOAD_SERVER = "downloadServer";
	// update server
	public final static String KEY_OF_CHECK_UPDATE_SERVER = "checkUpdateServer";
	public final static String KEY_OF_TIP_ADDR = "tipServer";
	public final static String KEY_OF_ALIPAY_ADDR = "alipayServer";
	// jalviro customer service contact
	public final static String KEY_OF_JALVIRO_SERVICE_CONTACT = "jalviroContactServer";
	public final static String KEY_OF_SMS_PUSH_ADDR = "smsPushServer";
	public final static String KEY_OF_SMS_PULL_ADDR = "smsPullServer";
	public final static String KEY_OF_REGISTER_SMS_INFO_ADDR = "registerSmsInfoServer";
	public final static String KEY_OF_REGISTER_INFO_SERVER = "registerInfoServer";
	public final static String KEY_OF_INVITE_INFO_SERVER = "inviteInfoServer";
	/**
	 * Read as an int by getMoreFreeValue and meant to be compared against the MORE_FREE_ values.
	 */
	public final static String KEY_OF_FREE_ENABLE = "freeEnable";
	// default pay channel
	public final static String KEY_OF_PAY_CHANNEL = "payChannel";
	public final static String KEY_OF_ALIPAY_ITEM = "alipayItemServer";
	/**
	 * Read by getInvitePresent, falling back to DEFAULT_INVITE_PRESENT.
	 */
	public final static String KEY_OF_INVITE_FREE = "invitePresent";
	public final static String KEY_OF_FREE_UPLOAD="freeUpload";
	/*************************
	 * listener for CTalkerConfig init values
	 *************************/
	public interface ConfigListener {
		/**
		 * Called with the outcome of the fetch that was running, or started, when the listener was
		 * queued.
		 */
		void configValid(boolean valid);
	}
	/**
	 * Set only in onConfigValid, so it stays false until a fetch finishes and becomes false again
	 * after a failed one.
	 */
	private boolean valid = false;

	/**
	 * Private so that the instance held by sharedConfig is the only one.
	 */
	private JalviRoConfig() {

	}

	public boolean isValid() {
		return valid;
	}

	// share instance
	private static JalviRoConfig config = null;

    /**
     * Replaced wholesale by a successful response; until then, the getters return their defaults
     * for any key this initial value lacks.
     */
    public HttpValue configValue = new HttpValue();
    /**
     * get share instance
     * @return share instance
     */
	synchronized public static JalviRoConfig sharedConfig() {
		// The method is synchronized, so two first callers cannot each create an instance.
		if (config == null) {
			config = new JalviRoConfig();
		}
		return config;
	}

    /**
     * listener list
     */private List<ConfigListener> listeners = new ArrayList<ConfigListener>();
    /**
     * retry times to get config
     */
    private int retryTimes = 0;

    /**
     * send http request to get configs
     */
    private void getConfigsFromServer() {
        // Decrementing before each request makes retryTimes a count of total requests. Starting at
        // 3, the requests leave it at 2, 1 and 0, and the third failure reports invalid. Starting
        // at 0 still sends one request.
        retryTimes -= 1;
        HttpValue value = new HttpValue();
        // Only the device serial is posted; on success, the whole response becomes configValue.
        value.put("serial", DeviceInfo.serial);
        HttpManager httpManager = new HttpManager(null, MAIN_SERVER, this);
        httpManager.post(value);
    }

    /**
     * start to get configs
     * @param listener listener to listen
     * @param retryTimes retry time if failed to get configs
     */

    private boolean createingConfig = false;
	synchronized public void createConfigs(ConfigListener listener, int retryTimes) {
		LogManager.i("JALVIRO_CONFIG", "Create Configs,retryTimes:%d", retryTimes);
        // The listener is queued even when a fetch is already running; it then hears that fetch's
        // outcome, and the retry count passed in this call is not used.
        listeners.add(listener);
        if (!createingConfig) {
            createingConfig = true;
            this.retryTimes = retryTimes;
            // Only the first caller in a round reaches here, so one round has at most one request
            // in flight at a time.
            getConfigsFromServer();
        }
	}

    /**
      * on config failed. if config failed to be retry times, call onConfigValid instantly
      */
     private void onConfigFAIL() {
         // Once the retries are used up, listeners are told the config is invalid; otherwise
         // another request goes out.
         if (retryTimes <= 0) {
             onConfigValid(false);
         } else getConfigsFromServer();
     }

    /**
     * on config valid
     */
    private void onConfigValid(boolean valid) {
        LogManager.i("JALVIRO_CONFIG", "JalviroConfig,config valid:%s,listener:%s", valid, listeners);
		// Clearing the flag lets the next createConfigs call start a fresh fetch.
		createingConfig = false;
        this.valid = valid;
        for (ConfigListener l : listeners) {
            l.configValid(valid);
        }
        // Each queued listener therefore hears one result; to hear another, it must call
        // createConfigs again.
        listeners.clear();
    }

    /**
     * http response to get config
     * @param postId post id
     * @param ret     post ret
     * @param value   post value
     */
    @Override
    public void onHttpResponse(String postId, int ret, HttpValue value) {
        LogManager.i("JALVIRO_CONFIG", "JalviRoConfig,get config response:%d", ret);
        // Any result other than HTTP_OK counts as a failure and goes through the retry path.
        if (ret != HttpManager.HTTP_OK) {
            onConfigFAIL();
        } else {
            // The whole response replaces the previous config; entries are not merged.
            this.configValue = value;
            onConfigValid(true);
        }
    }

	/************************************************************
	 * get config value
	 */

	public String get(String key, String def) {
		// Generic lookups for keys without a dedicated getter; the caller's default is returned
		// when the key is absent.
		return configValue.get(key, def);
	}

	public int get(String key, int defValue) {
		return configValue.get(key, defValue);
	}

	public String getLoginServer() {
		return configValue.get(KEY_OF_LOGIN_SERVER, DEFAULT_LOGIN_SERVER);
	}

	public String getSipServer() {
		return configValue.get(KEY_OF_SIP_SERVER, DEFAULT_SIP_SERVER);
	}

	public int getSipPort() {
		// The port is read as an int, with DEFAULT_SIP_PORT used when the entry is missing.
		return configValue.get(KEY_OF_SIP_PORT, DEFAULT_SIP_PORT);
	}

	public int getMoreFreeValue() {
		// Returns one of the MORE_FREE_ values only if the server sends one; an absent entry gives
		// MORE_FREE_DISABLE.
		return configValue.get(KEY_OF_FREE_ENABLE, MORE_FREE_DISABLE);
	}

	public String getRechargeServer() {
		return configValue.get(KEY_OF_RECHARG_ADDR, DEFAULT_RECHARG_ADDR);
	}

	public String getSipSynchronizedServer() {
		return configValue.get(KEY_OF_SIP_SYNCHRONIZE_ADDR, DEFAULT_SIP_SYNCHRONIZE_ADDR);
	}
	
	public String getCallBackServer() {
		return configValue.get(KEY_OF_CALL_BACK_ADDR,
				DEFAULT_CALL_BACK_ADDR);
	}

	public String getSignServer() {
		return configValue.get(KEY_OF_SIGN_ADDR, DEFAULT_SIGN_ADDR);
	}

	public String getBalanceServer() {
		return configValue.get(KEY_OF_BALANCE_ADDR, DEFAULT_BALANCE_ADDR);
	}

	public String getVerifyCodeServer() {
		return configValue.get(KEY_OF_VERIFY_CODE_ADDR, DEFAULT_VERIFY_CODE_ADDR);
	}

	public String getRegisterServer() {
		return configValue.get(KEY_OF_REGISTER_ADDR, DEFAULT_REGISTER_ADDR);
	}

	public String getBackContactsServer() {
		return configValue.get(KEY_OF_BACK_ADDR, DEFAULT_BACK_ADDR);
	}

	public String getRestoreContactsServer() {
		return configValue.get(KEY_OF_RESTORE_ADDR, DEFAULT_RESTORE_ADDR);
	}

	public String getFeedbackServer() {
		return configValue.get(KEY_OF_FEEDBACK_ADDR, DEFAULT_FEEDBACK_ADDR);
	}

	public String getExceptionServer() {
		return configValue.get(KEY_OF_EXCEPTION_SERVER,
				DEFAULT_EXCEPTION_SERVER);
	}

	public boolean isOneKeyActivate() {
		// Any non-zero value enables it; an absent entry reads as 0 and so gives false.
		int flag = configValue.get(KEY_OF_ONE_KEY_ACTIVATE, 0);
		return flag != 0;
	}

	/**
	 * get download server
	 *
	 * @return download server
	 */
	public String getDownloadServer() {
		return configValue.get(KEY_OF_DOWNLOAD_SERVER,
				DEFAULT_DOWNLOAD_SERVER);
	}

	/**
	 * get check Update Server
	 *
	 * @return check update server
	 */
	public String getCheckupdateServer() {
		return configValue.get(KEY_OF_CHECK_UPDATE_SERVER,
				DEFAULT_CHECK_UPDATE_ADDR);
	}

	// getTipServer
	public String getTipServer() {
		return configValue.get(KEY_OF_TIP_ADDR, DEFAULT_TIP_ADDR);
	}

	public String getAlipayServer() {
		return configValue.get(KEY_OF_ALIPAY_ADDR, DEFAULT_ALIPAY_ADDR);
	}

	/**
	 * get jalviro customer service contact server
	 *
	 * @return jalviro contact server
	 */
	public String getJalviRoServiceContactServer() {
		return configValue.get(KEY_OF_JALVIRO_SERVICE_CONTACT,
				DEFAULT_JALVIRO_SERVICE_CONTACT);
	}

	public String getSmsPushServer() {
		return configValue.get(KEY_OF_SMS_PUSH_ADDR, DEFAULT_SMS_PUSH_ADDR);
	}

	public String getSmsPullServer() {
		return configValue.get(KEY_OF_SMS_PULL_ADDR, DEFAULT_SMS_PULL_ADDR);
	}

	// alipay item server
	public String getAlipayItemServer() {
		return configValue.get(KEY_OF_ALIPAY_ITEM, DEFAULT_ALIPAY_ITEM);
	}
	public String getRegisterSmsInfoServer() {
		return configValue.get(KEY_OF_REGISTER_SMS_INFO_ADDR,
				DEFAULT_REGISTER_SMS_INFO_ADDR);
	}
	public String getRegisterInfoServer() {
		return configValue.get(KEY_OF_REGISTER_INFO_SERVER,
				DEFAULT_REGISTER_INFO_ADDR);
	}
	// invite info server
	public String getInviteInfoServer() {
		return configValue.get(KEY_OF_INVITE_INFO_SERVER,
				DEFAULT_INVITE_INFO_ADDR);
	}
    public  String getFreeUploadServer(){
        // Same pattern as the other getters: the freeUpload entry, or the built-in upload address
        // when it is absent.
        return configValue.get(KEY_OF_FREE_UPLOAD,DEFAULT_FREE_UPLOAD_ADDR);
    }
	public int getInvitePresent() {
		// The server value overrides the default of 10.
		return configValue.get(KEY_OF_INVITE_FREE, DEFAULT_INVITE_PRESENT);
	}
}
