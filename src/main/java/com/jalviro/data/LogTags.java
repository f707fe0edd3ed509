package com.jalviro.data;

public class LogTags {

    /*日志文件开关，日志开关*/
    public static final String  LOG_MAIN_UI  =   "MainUI"; 
    public static final String  LOG_CALL     =   "JALVIRO_CALL";
    public static final String  LOG_CONFIG   =   "JALVIRO_CONFIG";
    public static final String  LOG_CR       =   "CALL_RECORD";
    public static final String  LOG_DB       =   "DATABASE";
    public static final String  LOG_SMS      =   "SMSX";
    public static final String  LOG_HTTP     =   "HTTP";
    public static final String  LOG_HTTP_SMS =   "HTTP_SMS";
    public static final String  LOG_CONTACT  =   "CONTACT";
    public static final String  LOG_PAY      =   "PAY";
    public static final String  LOG_FEED_BACK =  "FEEDBACK";
    public static final String  LOG_LOGIN    =   "LOGIN";

}
