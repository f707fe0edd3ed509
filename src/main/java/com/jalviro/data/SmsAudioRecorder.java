/*
 * Records microphone audio to a 3GPP file with the AMR narrowband encoder and measures the
 * recording length in whole seconds. start() sets up and starts a fresh MediaRecorder, releasing
 * it through stop() if prepare or start fails; stop() fixes timeLength and releases the recorder.
 */
package com.jalviro.data;

import android.media.MediaRecorder;
import android.util.Log;

import java.util.Date;

public class SmsAudioRecorder implements MediaRecorder.OnInfoListener 
{
	private MediaRecorder recorder;
	public String fileName;
	public int timeLength = 0;
	public long recordBegin = 0;
	
	public boolean start(String file)
	{
		Log.i("SMSM", "Start SmsRecord,file:" + file);
		this.fileName = file;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(file);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOnInfoListener(this);
		// Taken before prepare, so the length includes setup time.
		recordBegin = new Date().getTime();
		this.timeLength = 0;
		
		try
		{
			recorder.prepare();
			recorder.start();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		stop();
		return false;
	}
	
	/**
	 * Truncates to seconds: a start 2,500 ms before stop gives 2. Does nothing before the first
	 * start, leaving 0.
	 */
	private void createTimeLength()
	{
        if (this.recordBegin == 0)
        	return;
        
        Date now = new Date();
        long tms = now.getTime() - this.recordBegin;
        tms /= 1000;
        this.timeLength = (int)tms;
	}
	
	/**
	 * The length is taken before releasing. When start() failed, or nothing was recorded yet, the
	 * recorder's stop throws and the exception is caught; the recorder is released all the same.
	 */
	public void stop()
	{
		this.createTimeLength();
		this.fileName = null;
		
		try
		{
			try
			{
				recorder.stop();
			}
			finally
			{
				recorder.release();
				recorder = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) 
	{
		Log.i("SMSM", "record what:" + what + ",extra:" + extra);
	}

}
