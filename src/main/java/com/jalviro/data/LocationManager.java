package com.jalviro.data;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.jalviro.phone.PhoneService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationManager {

    public void getGsmLocation(String info){
        try {
            Log.i("CALL", "location:" + info);
            HttpPost post = null;
            StringEntity se = new StringEntity(info);
            DefaultHttpClient client = new DefaultHttpClient();
            post = new HttpPost("http://www.google.com/loc/json");
            post.setEntity(se);
            HttpResponse response = client.execute(post);
            HttpEntity resEntity = response.getEntity();  
            BufferedReader br = new BufferedReader(new InputStreamReader(resEntity.getContent()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while((line = br.readLine()) != null){
                sb.append(line);
            }
            Log.i("CALL", "location:" + sb.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    public String getGsmLocation(){
        TelephonyManager manager = (TelephonyManager) PhoneService.getPhoneService().getSystemService(Context.TELEPHONY_SERVICE);  
        // 返回移动数字国家码，MCC+MNC(mobile country code + mobile network code)  
        // 注意：需要注意的是在CDMA中是获取不到的  
        String operator = manager.getNetworkOperator();  
        // 未注册网络时(如飞行模式或无SIM卡)为空串
        if(operator.length() < 3)
            return null;
        String mcc = operator.substring(0, 3);
        String mnc = operator.substring(3);
        CellLocation cellLocation = manager.getCellLocation();
        if(cellLocation instanceof GsmCellLocation){
            GsmCellLocation cl = (GsmCellLocation) cellLocation;
            int cid = cl.getCid();
            int lac = cl.getLac();
            try {
                JSONObject tower = new JSONObject();
                tower.put("mobile_network_code", mnc);
                tower.put("location_area_code", lac);
                tower.put("mobile_country_code", mcc);
                tower.put("cell_id", cid);
                JSONArray array = new JSONArray();
                array.put(tower);
                JSONObject newObj = new JSONObject();
                newObj.put("version", "1.1.0");
                newObj.put("host", "maps.google.com");
                newObj.put("address_language", "zh_CN");
                newObj.put("request_address", true);
                newObj.put("radio_type", "gsm");
                newObj.put("carrier", "HTC");
                newObj.put("cell_towers", array);
                getGsmLocation(newObj.toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;    
    }
}
