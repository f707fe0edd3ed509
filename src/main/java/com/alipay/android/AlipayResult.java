/*
 * Turns the status and raw string from AlipayManager into a status code, a success flag and a fee.
 * The outer string holds key={value} pairs separated by ';'. Its numeric resultStatus is kept, and
 * its result entry holds key="value" pairs separated by '&', from which success and total_fee are
 * read. Any missing or malformed part sets the status to PAY_PARSE_FAIL, and isSuccess accepts
 * only status 9000 with success "true".
 */
package com.alipay.android;

import android.text.TextUtils;

import com.jalviro.data.LogManager;

import java.util.HashMap;
import java.util.Map;

public class AlipayResult
{
   /**
    * 9000 is the only status isSuccess accepts; 9100 marks a failure to parse the result.
    */
   private static final int PAY_OK = 9000;
   private static final int PAY_PARSE_FAIL = 9100;
   
   /**
    * 交易结果状态码
    */
   private int    status;
   /**
    * Stays 0 unless total_fee parses, so results that failed or were not parsed report a fee of 0.
    */
   private double fee      = 0;
   private String success;

   public AlipayResult(int status,String payRes)
   {
      // A service error, or OK with no string, keeps the AlipayManager code as the status. success
      // stays null, so isSuccess is false.
      if(status != AlipayManager.PAY_SERVICE_OK || payRes == null)
      {
         this.status = status;
      }
      else
      {
         try
         {
            this.parse(payRes);
         }
         catch(Exception e)
         {
            e.printStackTrace();
            this.status = PAY_PARSE_FAIL;
         }
      }
   }
   
   private void parse(String payRes)
   {
      LogManager.i("PAY", "parse alipay result:%s",payRes);
      
      // For example, resultStatus={9000};result={success="true"&total_fee="0.01"} yields
      // resultStatus -> 9000 and result -> success="true"&total_fee="0.01".
      Map<String,String> resValues = this.stringToMap(payRes,";",'{','}');
      String resStatus = resValues.get("resultStatus");
      if(this.parseStatus(resStatus))
      {
         String result = resValues.get("result");
         this.parseResult(result);
      }
   }
   
   private Map<String,String> stringToMap(String value,String code,char left,char right)
   {
      String[] sValues = value.split(code);
      LogManager.i("PAY","Split value:%s,split:%s,left:%c,right:%c,count:%d",value,code,left,right,sValues.length);
      
      Map<String,String>  resValues = new HashMap<String, String>();
      for(int i = 0;i < sValues.length;i++)
      {
         int pos = sValues[i].indexOf('=');
         // The string is split at the first '='. Pieces with no '=', or with '=' as the first
         // character, are skipped; values may contain further '='. For a duplicate key, the later
         // one wins.
         if(pos > 0)
         {
            String key = sValues[i].substring(0,pos);
            String val = sValues[i].substring(pos + 1);
            val        = this.getContent(val,left,right);
            
            LogManager.i("PAY","key:%s,value:%s",key,val);
            resValues.put(key, val);
         }
      }
      
      return resValues;
   }
   /**
    *  解析状态码
    */
   private boolean parseStatus(String status)
   {
      boolean parse = false;
      if(status == null)
      {
         this.status = PAY_PARSE_FAIL;
      }
      else if(!TextUtils.isDigitsOnly(status))
      {
         this.status = PAY_PARSE_FAIL;
      }
      else
      {
         try
         {
            // A value made only of digits but too large for int, such as "99999999999", throws
            // here and becomes PAY_PARSE_FAIL.
            this.status = Integer.parseInt(status);
            parse = true;
         }
         catch(Exception numExp)
         {
            numExp.printStackTrace();
            this.status = PAY_PARSE_FAIL;
         }
      }
      return parse;
   }
   
   /**
    * 解析交易结果
    */
   private void parseResult(String res)
   {
      if(res == null)
      {
         this.status = PAY_PARSE_FAIL;
         return;
      }
      
      // Each value in result is quoted, so the quote is used as both delimiter characters. For
      // example, total_fee="0.01" gives 0.01.
      Map<String,String> values = this.stringToMap(res,"&",'\"','\"');
      this.success = values.get("success");
      // A missing or non-numeric fee overwrites the status already parsed (for example 9000) with
      // PAY_PARSE_FAIL, so isSuccess is then false.
      this.parseFee(values.get("total_fee"));
   }
   
   /**
    * 解析交易成功的费用
    */
   private void parseFee(String fee)
   {
      if(fee == null)
      {
         this.status = PAY_PARSE_FAIL;
      }
      else
      {
         try
         {
            this.fee = Double.parseDouble(fee);
         }
         catch(Exception e)
         {
            e.printStackTrace();
            this.status = PAY_PARSE_FAIL;
         }
      }
   }
   
   private String getContent(String str,char left,char right)
   {
      if(str == null)
      {
         return "";
      }
      
      // Strings shorter than 2 characters are returned unchanged, so a lone "{" is kept as it is.
      if(str.length() < 2)
      {
         return str;
      }
      
      int start = 0;
      // Each end is stripped on its own: "{9000" gives "9000", and "9000}" also gives "9000".
      if(str.charAt(0) == left)
      {
         start = 1;
      }
      
      int end = str.length();
      if(str.charAt(end - 1) == right)
      {
         end = end - 1;
      }
      
      return str.substring(start,end);
   }
   
   public boolean isSuccess()
   {
      return this.status == PAY_OK && success != null && success.equalsIgnoreCase("true");
   }
   
   public double getFee()
   {
      return this.fee;
   }
}
