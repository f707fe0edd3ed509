/*
 * Loads the list of payment channels into payChannels and keeps the daily sign-in record, all
 * through the default SharedPreferences. loadPayChannel either reads the cached channels, when
 * they were saved less than 24 hours ago, or posts to the pay-channel server. onHttpResponse fills
 * the list from the reply and caches it, or falls back to the cache on an error, an empty reply or
 * a bad reply. The PayChannelLoadListener gets one startLoad and one endLoad per load and is then
 * dropped. The lookups by id, index or group all read payChannels.
 */
package com.jalviro.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalviro.phone.PhoneService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 用于管理支付相关数据
 */
public class ChargeDataManager implements HttpManager.HttpListener {
    /**
     * 支付渠道描述
     */
    public static class PayChannel {
        public String channelName;
        public String channelId;
        public int selectValue;
        public int groupId;
        /**
         * Slot i of the server reply or of the cache that the channel came from, not its position
         * in payChannels: if cache slot 1 is skipped, slot 2 keeps channelIndex 2 but sits at list
         * position 1.
         */
        public int    channelIndex;
    }
    
    /**
     * Passed to startLoad so the listener knows whether endLoad follows at once (local) or only
     * after the server replies (remote).
     */
    public final static int PAY_CHANNEL_LOAD_LOCAL = 0;
    public final static int PAY_CHANNEL_LOAD_REMOTE = 1;
    
    public final static int CHINA_UNIONCOMM = 0; //中国联通
    public final static int CHINA_MOBILE    = 1; //中国移动
    public final static int CHIAN_TELCOMM  = 2; //中国电信
    
    /**
     * 获取支付渠道时的通知,如果从本地加载,是立即通知回调。
     * 如果从远程加载,那么先通知开始,当从远程加载成功或失败时,通知数据加载完成.
     */
    public static interface PayChannelLoadListener {
        void startLoad(int type); // type = PAY_CHANNEL_LOAD_LOCAL or PAY_CHANNEL_LOAD_REMOTE
        void endLoad();
    }
    
    /**
     * Held only between startLoad and endLoad; loadLocalPayChannel and onHttpResponse set it to
     * null after endLoad, and onHttpResponse reads null as a load that has already ended.
     */
    private PayChannelLoadListener listener;
    
    /**
     * 可用的支付渠道
     */
    public List<PayChannel> payChannels;
    
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which is the age limit of the cached list; the product
     * fits in int before it is widened to long.
     */
    private static final long  PAY_CHANNEL_INFO_VALID_TIME = 24 * 3600 * 1000;
    private static ChargeDataManager manager = null;
    
    private ChargeDataManager() {
    }

    /**
     * 获取支付渠道,如果之前没有获取过或加载超过一定时间,都需要重新远程加载一次。
     * 如果本地有效,只需要从本地价值
     * @param listener : 监听器
     */
    public void loadPayChannel(PayChannelLoadListener listener) {
        // The listener is kept only until endLoad has been sent. A call made while a remote load is
        // pending replaces it, and the first response to arrive ends the load.
        LogManager.i("PAY", "load pay channel");
        this.listener = listener;
        // A fresh empty list replaces the old one before either path runs, so during a remote load
        // every lookup finds nothing.
        payChannels = new ArrayList<PayChannel>();
        if (isLocalPayChannelValid()) {
            loadLocalPayChannel(true);
        } else {
            loadRemotePayChannel();
        }
    }
    
    /**
     * 根据唯一的channelId获取支付渠道
     * @param channelId
     * @return
     */
    public PayChannel getPayChannel(String channelId) 
    {
    	PayChannel chan = null;
    	// Linear scan that returns the first channel whose channelId equals the argument, or null;
    	// payChannels must already have been created by loadPayChannel.
    	for(int i = 0; i < payChannels.size(); i++)
    	{
    		chan = payChannels.get(i);
    		if (chan.channelId.equals(channelId))
    			return chan;
    	}
    	return null;
    }
    
    
    /**
     * 根据唯一的channleIndex获取支付渠道
     * @param channelIndex
     * @return
     */
    public PayChannel getPayChannel(int channelIndex) 
    {
    	PayChannel chan = null;
    	// Matches on the reply or cache slot number, which can differ from the list position when
    	// cache entries were skipped.
    	for(int i = 0; i < payChannels.size(); i++)
    	{
    		chan = payChannels.get(i);
    		if (chan.channelIndex == channelIndex)
    			return chan;
    	}
    	return null;
    }
    
    //获取同一运营商的支付渠道
    public List<PayChannel> getPayChannelByGroup(int groupId)
    {
    	// Always returns a new list, which is empty when nothing was loaded or no channel has this
    	// groupId; adding to it leaves payChannels unchanged.
    	List<PayChannel> chans = new ArrayList<PayChannel>();
    	if (payChannels != null)
    	{
    		for(int i = 0; i < payChannels.size(); i++)
    		{
    			PayChannel payChannel = payChannels.get(i);
    			if (payChannel.groupId == groupId)
    				chans.add(payChannel);
    		}
    	}
    	return chans;
    }

    // 从本地判断本地支付渠道是否有效
    private boolean isLocalPayChannelValid() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(PhoneService.getPhoneService());
        // -1 marks a list that was never written; only writeLoalPayChannel sets this key.
        long lastModify = pref.getLong("pay_channel_last_modify", -1);
        if (lastModify >= 0) {
            Date now = new Date();
            long timeBetween = now.getTime() - lastModify;
            // Example: a list saved 23 hours ago gives 82,800,000 < 86,400,000, so the cache is
            // used; one saved 25 hours ago falls through to a remote load.
            if (timeBetween < PAY_CHANNEL_INFO_VALID_TIME) {
                return true;
            }
        }
        return false;
    }

    // 从本地加载所有的支付渠道
    private void loadLocalPayChannel(boolean start) {
        // start is false on the fallback from onHttpResponse, where
        // startLoad(PAY_CHANNEL_LOAD_REMOTE) was already sent, so the listener gets one startLoad
        // per load.
        if (start)
            listener.startLoad(PAY_CHANNEL_LOAD_LOCAL);
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(PhoneService.getPhoneService());
        // With no count stored the loop is skipped and endLoad still fires, leaving an empty list.
        int size = pref.getInt("pay_channel_count", 0);
        LogManager.i("PAY", "load local pay channel,size:%d", size);
        for (int i = 0; i < size; i++) {
            String channelName = pref.getString("pay_channel_name_"
                    + Integer.toString(i), null);
            String channelId = pref.getString("pay_channel_id_"
                    + Integer.toString(i), null);
            int groupId = pref.getInt("pay_channel_group_"
                    + Integer.toString(i), -1);
            int selectValue = pref.getInt("pay_channel_select_value_"
                    + Integer.toString(i), 1);
            // Incomplete slots are skipped instead of ending the load; a missing select value
            // defaults to 1.
            if (channelName == null || channelId == null || groupId < 0)
                continue;
            LogManager
                    .i("PAY", "pay channel:%s,id:%s,groupid:%d", channelName,
                            channelId, groupId);
            PayChannel payChannel = new PayChannel();
            payChannel.channelId = channelId;
            payChannel.channelName = channelName;
            payChannel.groupId = groupId;
            payChannel.channelIndex = i;
            payChannel.selectValue = selectValue;
            payChannels.add(payChannel);
        }
        // The fallback path reads this cache whatever its age and does not refresh the timestamp,
        // so the next loadPayChannel tries the server again.
        listener.endLoad();
        listener = null;
    }

    // 写加载的所有支付渠道
    private void writeLoalPayChannel() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(PhoneService.getPhoneService());
        SharedPreferences.Editor editor = pref.edit();
        Date now = new Date();
        // Saving the current time starts a new 24-hour window for isLocalPayChannelValid.
        editor.putLong("pay_channel_last_modify", now.getTime());
        // Readers stop at this count, so keys left from an earlier, longer list are never read.
        editor.putInt("pay_channel_count", payChannels.size());
        for (int i = 0; i < payChannels.size(); i++) {
            PayChannel payChannel = payChannels.get(i);
            editor.putString("pay_channel_name_" + Integer.toString(i),
                    payChannel.channelName);
            editor.putString("pay_channel_id_" + Integer.toString(i),
                    payChannel.channelId);
            editor.putInt("pay_channel_group_" + Integer.toString(i),
                    payChannel.groupId);
            editor.putInt("pay_channel_select_value_" + Integer.toString(i),
                    payChannel.selectValue);
        }
        // commit writes synchronously, so the cache is on disk before onHttpResponse calls
        // endLoad.
        editor.commit();
    }

    // 向服务器获取支付渠道
    private void loadRemotePayChannel() {
        // The request has an empty body; its reply comes back through onHttpResponse on this same
        // singleton.
        listener.startLoad(PAY_CHANNEL_LOAD_REMOTE);
        HttpValue value = new HttpValue();
        String url = JalviRoConfig.sharedConfig().get("payChannel",
                "https://api.payserver.example/pay_channel.php");
        HttpManager service = new HttpManager("", url, this);
        service.post(value);
    }

    public synchronized static ChargeDataManager sharedManager() {
        if (manager == null) {
            manager = new ChargeDataManager();
        }
        return manager;
    }
    
    /**
     * Filled by getTodayFreePoint; they hold -1 and 1 when nothing is stored or PhoneService is
     * not ready.
     */
    public int todayFreePoint;
    public int todayScale;
    /**
     * 获取今天签到的情况
     * @return  :  true，今天已经签到, false,今天还未签到
     */
    public boolean getTodayFreePoint() {
        // Reset before reading, so a PhoneService that is not ready leaves -1 and 1 rather than
        // the values of an earlier call.
        boolean ret = false;
        todayFreePoint = -1;
        todayScale = 1;
        if (PhoneService.isReady()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PhoneService.getPhoneService());
            todayFreePoint = pref.getInt("free_point", -1);
            todayScale= pref.getInt("free_scale", 1);
            String myday = pref.getString("free_day","");
            Date d = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            // Compares calendar days in the default time zone, not elapsed time: a sign-in stored
            // late one evening no longer counts just after midnight.
            if (myday.equals(df.format(d))) {
                ret = true;
            }
        }
        return ret;
    }
    
    public void clearSign() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PhoneService.getPhoneService());
        SharedPreferences.Editor edit = pref.edit();
        // Blanking the day makes getTodayFreePoint return false because the day no longer matches
        // today's formatted date; free_point and free_scale are kept.
        edit.putString("free_day", "");
        edit.commit();
    }
    
    public void storeSignDay(int signAmount, int scale) {
        // Nothing is stored when PhoneService is not ready.
        if (PhoneService.isReady()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PhoneService.getPhoneService());
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("free_point", signAmount);
            edit.putInt("free_scale", scale);
            Date d = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            edit.putString("free_day", df.format(d));
            edit.commit();
        }
    }

    @Override
    public void onHttpResponse(String seq, int ret, HttpValue reply) {
        // A response that arrives after an earlier one has ended the load is dropped.
        if (listener == null)
            return;
        if (ret != HttpManager.HTTP_OK) { // server return OS error or server error
                        // load local pay channel
            loadLocalPayChannel(false);
            return;
        }
        int size = reply.valueSize("channel_name");
        if (size == 0) { // server return empty list
            loadLocalPayChannel(false);
            return;
        }
        for (int i = 0; i < size; i++) {
            String channelName = reply.getString("channel_name", i);
            String channelId = reply.getString("channel_id", i);
            int groupId = reply.get("group_id", i, -1);
            int selectValue = reply.get("select_value", i, 1);
            // One bad entry rejects the whole reply: the entries added so far are cleared, so the
            // list holds only cached channels.
            if (channelName == null || channelId == null || groupId < 0) {
                // invalid entry in the reply, discard it and load local
                payChannels.clear();
                loadLocalPayChannel(false);
                return;
            }
            PayChannel payChannel = new PayChannel();
            payChannel.channelName = channelName;
            payChannel.channelId = channelId;
            payChannel.selectValue = selectValue;
            payChannel.groupId = groupId;
            payChannel.channelIndex = i;
            payChannels.add(payChannel);
        }
        // Only a complete, non-empty reply gets here, so a partial list is never cached.
        writeLoalPayChannel();
        listener.endLoad();
        listener = null;
    }
}
