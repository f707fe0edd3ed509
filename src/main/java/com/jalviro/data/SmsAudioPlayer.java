/*
 * Plays one recorded message at a time with MediaPlayer and reports start, pause, resume and stop
 * to a listener held weakly, so callbacks are skipped once it is collected. groupClicked() drives
 * a four-state machine: idle starts playback, a click on the current group toggles pause and
 * resume, a click on another group stops the current one and starts the new one, and clicks while
 * preparing are dropped. start() prepares asynchronously and onPrepared begins playback, while
 * onCompletion and onError route through onStopped, which notifies and then releases the player.
 */
package com.jalviro.data;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.jalviro.phone.PhoneService;

import java.io.File;
import java.lang.ref.WeakReference;

public class SmsAudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener 
{
	private static final byte STATE_IDLE = 0;
	private static final byte STATE_PREPARING = 1;
	private static final byte STATE_PLAYING = 2;
	private static final byte STATE_PAUSED = 3;
	public String fileName;
	public int index;
	private MediaPlayer player;
	private byte state = STATE_IDLE;
	private WeakReference<SmsPlayerIF> playerIf;
	
	public SmsAudioPlayer(SmsPlayerIF pif)
	{
		this.playerIf = new WeakReference<SmsPlayerIF>(pif);
	}
	

	
	private void onStarted()
	{
		SmsPlayerIF pIf = this.playerIf.get();
		if(pIf != null)
		{
			pIf.onPlayerStarted(index);
		}
	}
	
	/**
	 * The listener is told before stop() resets index to -1, so it receives the group that was
	 * playing.
	 */
	private void onStopped(boolean completed)
	{
		SmsPlayerIF pIf = this.playerIf.get();
		if(pIf != null)
		{
			pIf.onPlayerStopped(index, completed);
		}
		stop();
	}
	
	private void onResumed()
	{
		SmsPlayerIF pIf = this.playerIf.get();
		if(pIf != null)
		{
			pIf.onPlayerResumed(index);
		}
	}
	
	private void onPaused()
	{
		SmsPlayerIF pIf = this.playerIf.get();
		if(pIf != null)
		{
			pIf.onPlayerPaused(index);
		}
	}
	
	public void groupClicked(int group, String fileName)
	{
		if(this.state == STATE_IDLE)
		{
			this.start(group, fileName);
		}
		else if(this.state == STATE_PAUSED)
		{
			if(this.index == group)
			{
				this.resume();
			}
			else
			{
				// Switching groups reports the old group as completed, not failed.
				this.onStopped(true);
				start(group, fileName);
			}
		}
		else if(this.state == STATE_PREPARING)
		{
			// clicks are ignored while the player is preparing
		}
		else if(this.state == STATE_PLAYING)
		{
			if(this.index == group)
			{
				this.pause();
			}
			else
			{
				this.onStopped(true);
				start(group, fileName);
			}
		}
	}
	
	/**
	 * On failure the state stays PAUSED and false is returned.
	 */
	private boolean resume()
	{
		try
		{
			this.player.start();
			this.state = STATE_PLAYING;
			
			onResumed();
			
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sets maximum volume and turns the speaker on before building the player. Any setup failure
	 * releases through stop() and returns false; true only means preparation has begun.
	 */
	public boolean start(int group, String file)
	{
		
		Log.i("SMSM", "Start Play:" + file);
		MyAudioManager.setMaxVolumn();
		MyAudioManager.openSpeaker();
		try
		{
			this.fileName = file;
			this.index = group;
			this.player = new MediaPlayer();
			this.player.setOnPreparedListener(this);
			this.player.setOnErrorListener(this);
			this.player.setOnCompletionListener(this);
			Uri uri = Uri.fromFile(new File(file));
			this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.player.setDataSource(PhoneService.getPhoneService(), uri);
			player.prepareAsync();
			this.state = STATE_PREPARING;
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
	 * On failure the state is unchanged and false is returned.
	 */
	public boolean pause()
	{
		try
		{
			this.player.pause();
			this.state = STATE_PAUSED;
			onPaused();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Fields are reset before releasing, so the state is IDLE even when player is null. The
	 * resulting exception is caught. The player is released even when its stop() throws, as it
	 * does after an error, a failed setup or while preparing.
	 */
	public void stop()
	{
		Log.i("SMSM", "Stop player");
		MyAudioManager.closeSpeaker();
		
		this.fileName = "";
		this.index = -1;
		this.state = STATE_IDLE;
		
		try
		{
			try
			{
				this.player.stop();
			}
			finally
			{
				this.player.release();
				this.player = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returning true keeps MediaPlayer from also calling onCompletion, so the listener hears one
	 * stop, not completed.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		Log.i("SMSM", "Player failed");
		onStopped(false);
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		Log.i("SMSM", "Player completed");
		onStopped(true);
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		Log.i("SMSM", "Player prepared");
		
		// The listener hears started before playback begins; if player.start() then throws, it
		// also hears a failed stop.
		onStarted();
		try
		{
			this.player.start();
			this.state = STATE_PLAYING;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			onStopped(false);
		}
	}
	
	public static interface SmsPlayerIF
	{
		public void onPlayerStarted(int group);
		public void onPlayerResumed(int group);
		public void onPlayerStopped(int group, boolean completed);
		public void onPlayerPaused(int group);
	}
}
