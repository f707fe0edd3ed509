package com.jalviro.data;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LogManager {

    public static final int LOG_NONE  = 0;
    public static final int LOG_ERROR = 1;
    public static final int LOG_WARN  = 2;
    public static final int LOG_INFO  = 3;
    public static final int LOG_DEBUG = 4;
    public static final int LOG_ALL   = 5;
    
    public static final int LOG_TO_NONE   = 0;
    public static final int LOG_TO_LOGCAT = 1;
    public static final int LOG_TO_FILE   = 2;
    public static final int LOG_TO_NET    = 4;
    public static final int LOG_TO_ALL    = 7;
    
    private static int logTo = LOG_TO_LOGCAT;
    private static Map<String, Integer> logLevels;
    
    private static boolean isLogToLogCat(){
        return (logTo & LOG_TO_LOGCAT) == LOG_TO_LOGCAT;
    }
    
    private static boolean isLogToFile(){
        return ((logTo & LOG_TO_FILE) == LOG_TO_FILE) && writer != null;
    }
    
    public static void setLogTo(int to){
        logTo = to;
        if((logTo & LOG_TO_FILE) != LOG_TO_FILE)
            closeLogFile();
        else
            openLogFile();
    }
    
    private static boolean isLogToNone(){
        return logTo == LOG_TO_NONE;
    }
    
    private static BufferedWriter writer = null;
    
    private static String logPath = null;
    public static void setLogFileName(String fileName){
        logPath = fileName;
    }
    private static SimpleDateFormat dateFormat = null;
    
    public static void openLogFile(){
        if(logPath == null)
            return;
        closeLogFile();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try{
            writer = new BufferedWriter(new FileWriter(logPath));
        }
        catch (Exception e) {
            e.printStackTrace();
        }        
    }
    
    public static void closeLogFile(){
        dateFormat = null;
        try{
            if(writer != null)
                writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static synchronized void setLogLevel(String log_tag, int logLevel){
        if(logLevels == null)
            logLevels = new HashMap<String, Integer>();
        logLevels.remove(log_tag);
        if(logLevel < LOG_NONE)
            logLevel = LOG_NONE;
        if(logLevel > LOG_ALL)
            logLevel = LOG_ALL;
        logLevels.put(log_tag, logLevel);
    }
    
    public static void disableLog(String log_tag){
        setLogLevel(log_tag, LOG_NONE);
    }
    
    public static void enableLog(String log_tag){
        setLogLevel(log_tag, LOG_ALL);
    }
    
    public static synchronized boolean isLogEnabled(String log_tag, int logLevel){
        boolean enabled = true;
        if(logLevels != null){
            Integer level = logLevels.get(log_tag);
            if(level != null){
                if(level < logLevel)
                    enabled = false;
            }
        }
        return enabled;
    }
    
    public static void i(String log_tag, String format, Object... args){
        if(!isLogToNone())
            l(log_tag, LOG_INFO, format, args);
    }
    
    public static void e(String log_tag, String format, Object... args){
        if(!isLogToNone())
            l(log_tag, LOG_ERROR, format, args);
    }
    
    public static void w(String log_tag, String format, Object... args){
        if(!isLogToNone())
            l(log_tag, LOG_WARN, format, args);
    }
    
    public static void d(String log_tag, String format, Object... args){
        if(!isLogToNone())
            l(log_tag, LOG_DEBUG, format, args);
    }
    
    public static void l(String log_tag, int level, String format, Object... args){
        if(isLogEnabled(log_tag, level)){
            String log = String.format(format, args);
            if(isLogToLogCat())
                Log.w(log_tag, log);
            if(isLogToFile()){
                l_file(log_tag, log);
            }
        }
    }
    
    private static String getLogTime(){
        if(dateFormat == null)
            return "0000-00-00 00:00:00";
        Date d = new Date();
        return dateFormat.format(d);
    }
    
    public static void l_file(String log_tag, String log){
        if(writer != null){
            try{
                writer.write(getLogTime());
                writer.append(" [").append(log_tag).append("] ");
                writer.write(log);
                writer.newLine();
                writer.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
}
