package com.jalviro.data;

import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Log;

import com.jalviro.ui.MainLooperHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpsFile {
    private static final String BOUNDARY = UUID.randomUUID().toString();//边界标识 随机生成
    private static final String PREFIX = "--";
    private static final String LINEND = "\r\n";
    private static final String MULTIPART_FROM_DATA = "multipart/form-data";
    private static final String CHARSET = "UTF-8";
    public int connTimeOut = 10;
    public int recvTimeOut = 30;
    private HttpsURLConnection conn;

    public HttpsFile setProgress(FileProgress progress) {
        this.progress = new WeakReference<FileProgress>(progress);
        return this;
    }
    private WeakReference<FileProgress> progress;
    public static interface FileProgress{
        public void progress(byte type, byte act, long total, long current);
    }
    public static final byte ACT_STARTED  = 0;
    public static final byte ACT_PROGRESS = 1;
    public static final byte ACT_ENDED    = 2;
    public static final byte FILE_UPLOAD = 0;
    public static final byte FILE_DOWNLOAD = 1;
    public void progress(Byte type, Byte act, Long total, Long current){
        HttpsFile.FileProgress listener;
        if(progress != null && (listener = progress.get()) != null)
            MainLooperHandler.sharedHandler().performOnMainLooper(listener, "progress", type, act, total, current);
    }
    public static File getFileFromServer(String path, String filename, ProgressDialog pd) throws Exception{
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        File file = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	SSLContext sc = SSLContext.getInstance("TLS");
    	    sc.init(null, new TrustManager[] {new HttpsClient.MyTrustManager()},
    	            new SecureRandom());
    	    HttpsURLConnection
    	        .setDefaultSSLSocketFactory(sc.getSocketFactory());
    	    HttpsURLConnection.setDefaultHostnameVerifier(new HttpsClient.MyHostnameVerifier());
    	    HttpsURLConnection connobject = (HttpsURLConnection) new URL(path).openConnection();
            //设置超时间为5秒
            connobject.setConnectTimeout(5000);
            //获取文件大小
            int length = connobject.getContentLength();
            pd.setMax(length);
            //获取文件输入流
            InputStream is = connobject.getInputStream();
            //获取存储卡的路径
            File sdCardDir = Environment.getExternalStorageDirectory();
            file = new File(sdCardDir, filename);
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total=0;
            while((len = bis.read(buffer))!=-1){
                fos.write(buffer, 0, len);
                total +=len;
                //获取当前下载量
                pd.setProgress(total);
            }
            fos.close();   bis.close();  is.close();
        }
        return file;
    }    
    public boolean download(String path, String params, String filepath){
        try {
            Log.i("Http", "down load url:" + path);
        	SSLContext sc = SSLContext.getInstance("TLS");
    	    sc.init(null, new TrustManager[] {new HttpsClient.MyTrustManager()},
    	            new SecureRandom());
    	    HttpsURLConnection
    	        .setDefaultSSLSocketFactory(sc.getSocketFactory());
    	    HttpsURLConnection.setDefaultHostnameVerifier(new HttpsClient.MyHostnameVerifier());
        	
            conn = (HttpsURLConnection) new URL(path).openConnection();
            if (this.connTimeOut != 0)
                conn.setConnectTimeout(this.connTimeOut * 1000);
            if (this.recvTimeOut != 0)
                conn.setReadTimeout(this.recvTimeOut * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true); 
            conn.setDoInput(true);
            conn.connect();
            conn.getOutputStream().write(params.getBytes());

            String realfile = conn.getHeaderField("G4Next-Label");
            if(realfile == null){
                Log.i("Http", "no lable setted");
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                StringBuffer sbx = new StringBuffer();
                while((line = br.readLine()) != null){
                    sbx.append(line);
                }
                Log.i("Http", "down no:" + sbx.toString());
                disconnect();
                return false;
            }
            Long total = Long.parseLong(conn.getHeaderField("Accept-Length"));
            Long current = 0L;
            progress(FILE_DOWNLOAD, ACT_STARTED, total, current);
            
            InputStream stream = conn.getInputStream();
            byte[] buffer = new byte[1024];
            FileOutputStream localStream = new FileOutputStream(filepath);
            int readed = 0;
            while((readed = stream.read(buffer)) > 0){
                localStream.write(buffer, 0, readed);
                current += readed;
                progress(FILE_DOWNLOAD, ACT_PROGRESS, total, current);
            }
            Log.i("Http", "total:" + total + ",current:" + current);
            progress(FILE_DOWNLOAD, ACT_ENDED, total, current);
            closeStream(localStream);
            disconnect();
            if(current.longValue() != total.longValue())
                return false;
            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
            Log.i("Http", "exception:" + ex.getMessage());
        }
        return false;
    }
    
    private static void closeStream(FileOutputStream stream){
        try{
            stream.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    public String upload(String path, String params, File file){
        String res = null;
        try {
        	SSLContext sc = SSLContext.getInstance("TLS");
    	    sc.init(null, new TrustManager[] {new HttpsClient.MyTrustManager()},
    	            new SecureRandom());
    	    HttpsURLConnection
    	        .setDefaultSSLSocketFactory(sc.getSocketFactory());
    	    HttpsURLConnection.setDefaultHostnameVerifier(new HttpsClient.MyHostnameVerifier());
        	
            conn = (HttpsURLConnection) new URL(path).openConnection();
            if (this.connTimeOut != 0)
                conn.setConnectTimeout(this.connTimeOut * 1000);
            if (this.recvTimeOut != 0)
                conn.setReadTimeout(this.recvTimeOut * 1000);
            /* 允许Input、Output，不使用Cache */
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            /* 设置传送的method=POST */
            conn.setRequestMethod("POST");
            /* setRequestProperty */
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + ";boundary=" + BOUNDARY);
            long total = file.length();
            conn.connect();
            progress(FILE_UPLOAD, ACT_STARTED, total, 0L);
            conn.getOutputStream().write(getEncodeDataString(params).getBytes());
            //file
            conn.getOutputStream().write(getEncodeFileHeader(file).getBytes());
            InputStream is = new FileInputStream(file);
            byte[] bytes = new byte[1024];
            int len = 0;
            long current = 0;
            while((len = is.read(bytes)) !=-1){
                conn.getOutputStream().write(bytes, 0, len);
                current += len;
                progress(FILE_UPLOAD, ACT_PROGRESS, file.length(), current);
            }
            is.close();
            conn.getOutputStream().write(LINEND.getBytes());
            String end_data = PREFIX + BOUNDARY + PREFIX + LINEND;
            conn.getOutputStream().write(end_data.getBytes());
            progress(FILE_UPLOAD, ACT_ENDED, file.length(), current);
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            StringBuffer sbx = new StringBuffer();
            while((line = br.readLine()) != null){
                sbx.append(line);
            }
            res = sbx.toString();
            disconnect();
        }
        catch(Exception ex){
            ex.printStackTrace();
            disconnect();
        }
        
        return res;
    }
    
    private void disconnect(){
        try{
          conn.disconnect();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private String getEncodeDataString(String json){
        return PREFIX + BOUNDARY + LINEND + "Content-Disposition: form-data; name=\"mydata\""+ LINEND +
               "Content-Type: text/plain; charset=" + CHARSET + LINEND + "Content-Transfer-Encoding: 8bit" + LINEND + 
               LINEND + json + LINEND;
        
    }
    
    private String getEncodeFileHeader(File file){
        String filename = file.getName();
        String des = "Content-Disposition: form-data; name=\"myfile\"; filename=\"" + filename + "\"" + LINEND;
        
        return "--" + BOUNDARY + LINEND + des + "Content-Type: application/octet-stream; charset=" + CHARSET + LINEND + LINEND;
    } 
    
}
