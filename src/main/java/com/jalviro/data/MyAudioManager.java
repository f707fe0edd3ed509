/*
 * Plays and stops the call sounds on one shared instance: the incoming ringtone with optional
 * vibration, the SMS notification tone, ring-back, the busy tone and a repeating wait tone, plus
 * microphone mute and speakerphone switching. The ringtone and notification use MediaPlayers built
 * from system ringtone URIs and scaled by the stream levels that getSysVolume last read. The other
 * tones are ResPlayer instances over raw resources that report back through resPlayerCompleted,
 * which clears the matching field so the next start builds a new player. initialize must run
 * before stopRing, since only it creates filePlayer.
 */
package com.jalviro.data;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.jalviro.R;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.MainLooperHandler;

import java.util.Timer;
import java.util.TimerTask;

public class MyAudioManager {
	
	/**
	 * Gain taken off full volume for each step the stream sits below its maximum; see
	 * getFloatVolume.
	 */
	private static final float DB_CONVERT = 0.057564627f;
	private static final float DB_PER_STEP = 0.5f;
	
	/**
	 * Ids a ResPlayer passes back to resPlayerCompleted so the manager knows which field to clear;
	 * RING_PLAYER has no case there.
	 */
	public static final int RING_BACK_PLAYER = 0;
	public static final int RING_PLAYER = 1;
	public static final int CALL_END_PLAYER = 2;
	public static final int WAIT_PLAYER = 3;
	
	private static MyAudioManager manager = null;
	private AudioManager audioManager = null;
	private int maxSmsNotifyVolume;
	private int maxRingVolume;
	private int ringVolume;
	private int smsNotifyVolume;
	private int ringVibration;
	private int smsVibration;
	private MediaPlayer smsNotifyPlayer;
	private MediaPlayer defaultRingPlayer;
	private FilePlayer filePlayer;
	private ResPlayer ringBackPlayer;
	private ResPlayer busyPlayer;
	private ResPlayer waitPlayer;
	/**
	 * waitResId and waitSecs describe the pending wait tone; a waitResId of 0 means none is
	 * wanted, and that ends the repeat loop.
	 */
	private int waitResId;
	private int waitSecs;
	private ComponentName mediaResponder;
	private Timer waitPlayTimer;
	private Vibrator vibrator;
	
	private MyAudioManager() {
		
	}
	
	/**
	 * Lazily creates the single instance; synchronized so two threads can't each build one.
	 */
	public static synchronized MyAudioManager sharedManager()
	{
		if (manager==null)
			manager = new MyAudioManager();
		
		return manager;
	}
	
	
	/**
	 * Fetches the system AudioManager and registers MediaButtonReceiver only on the first call;
	 * later calls do nothing, so the registration happens once per instance.
	 */
	private void initializeAudioManager() {
		if (audioManager == null) 
		{
			audioManager = (AudioManager) PhoneService.getPhoneService().getSystemService(Context.AUDIO_SERVICE);
	        mediaResponder = new ComponentName(PhoneService.getPhoneService().getPackageName(), MediaButtonReceiver.class.getName());
		    audioManager.registerMediaButtonEventReceiver(mediaResponder);
		}
	}
	
	/**
	 * Rereads the ring and notification levels and vibrate settings on every call, so a player
	 * built afterward follows changes made in system settings since the last read.
	 */
	private void getSysVolume() {
		
		initializeAudioManager();
		
        maxRingVolume =  audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        maxSmsNotifyVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        smsNotifyVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        ringVibration = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        smsVibration = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
	}
	
	
	/**
	 * Drops references to earlier ring and notification players without releasing them, refreshes
	 * the volume snapshot, and creates the FilePlayer that stopRing relies on.
	 */
	public void initialize() {
		
        smsNotifyPlayer = null;
        defaultRingPlayer = null;
                
        getSysVolume();
        
        filePlayer = new FilePlayer();
	}
	
	// Maps a system stream volume step to a player gain between 0 and 1.
	float getFloatVolume(int actualvolume,int max) {
		
		float volume = 1.0f;
		
        // A level at or above max gives gain 1 and level 0 gives silence; otherwise each step
        // below max removes DB_CONVERT, so level 5 of max 7 gives 1 - 2 × 0.057564627 ≈ 0.8849.
        if (actualvolume<max) {
        	
         	if (actualvolume == 0) {
        		volume = 0;
        	}
        	else {
        		float attenuation = (max - actualvolume) * DB_CONVERT;
        		LogManager.i("AUDIO_", "attenuation:%.4f", attenuation);
        		volume = 1.0f - attenuation;
        	}
        }
        
        return volume;
	}
	
	/**
	 * Builds a looping ring-stream player for the given URI string, or for the system default
	 * ringtone when the string is null or empty, releasing any earlier player first.
	 */
	private void initializeDefaultRingPlayer(String ring) {
	
        Uri alert;
        
        if (TextUtils.isEmpty(ring)) {
            alert = RingtoneManager.getActualDefaultRingtoneUri(
           		 PhoneService.getPhoneService(), RingtoneManager.TYPE_RINGTONE);
        } else {
       	 alert = Uri.parse(ring);
        }
        
        if (defaultRingPlayer != null)
       	 defaultRingPlayer.release();
        defaultRingPlayer = new MediaPlayer();
        try {
       	 defaultRingPlayer.setDataSource(PhoneService.getPhoneService(), alert);
       	 defaultRingPlayer.setAudioStreamType(AudioManager.STREAM_RING);
       	 defaultRingPlayer.setLooping(true);
       	 defaultRingPlayer.prepare();
       	 
       	 // The level is read after prepare so the gain matches the current ring setting; a ring
       	 // level of 0 gives gain 0 while the player still runs.
       	 getSysVolume();
       	 float volume = getFloatVolume(ringVolume,maxRingVolume);
       	 defaultRingPlayer.setVolume(volume, volume);
        }
        catch(Exception e) {
       	 e.printStackTrace();
       	 // On failure the field is left null, which startDefaultRing checks; the retry passes
       	 // null, so it recurses at most once.
       	 defaultRingPlayer.release();
       	 defaultRingPlayer = null;
       	 // A contact's ring that cannot be loaded gives way to the default ringtone.
       	 if (!TextUtils.isEmpty(ring))
       		 initializeDefaultRingPlayer(null);
        }
	}
	
	/**
	 * Like the ringtone setup, but always uses the default notification sound, played once on the
	 * notification stream.
	 */
	private void initializeSmsNotifyPlayer() {
		Uri alert;
        
        alert = RingtoneManager.getActualDefaultRingtoneUri(
          		 PhoneService.getPhoneService(), RingtoneManager.TYPE_NOTIFICATION);
       
        if (smsNotifyPlayer != null)
        	smsNotifyPlayer.release();
        smsNotifyPlayer = new MediaPlayer();
        try {
        	 smsNotifyPlayer.setDataSource(PhoneService.getPhoneService(), alert);
        	 smsNotifyPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        	 smsNotifyPlayer.setLooping(false);
        	 smsNotifyPlayer.prepare();
        	 
        	 getSysVolume();
           	 float volume = getFloatVolume(smsNotifyVolume,maxSmsNotifyVolume);
           	 Log.i("CALL", "init smsNotify Player");
        	 smsNotifyPlayer.setVolume(volume, volume);
         }
         catch(Exception e) {
        	 e.printStackTrace();
         }
	}
	
	/**
	 * Each vibrate method fetches the Vibrator lazily and does nothing while PhoneService has no
	 * instance.
	 */
	public void vibrate(long ms) {
		Context c = PhoneService.getPhoneService();
    	if (c!=null)
    	{
	    	if (vibrator == null)
	    		vibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
	    	vibrator.vibrate(ms);
    	}
	}
	
    public void vibrateRing() {
    	Context c = PhoneService.getPhoneService();
    	if (c != null) {
    		if (vibrator == null)
    			vibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
	    	// The pattern alternates off and on durations in milliseconds; repeat index 0 loops it
	    	// from the start until stopVibrate cancels it.
	    	long[] pattern = {100, 200, 500, 240};
	    	vibrator.vibrate(pattern,0);
    	}
    }
    
    /**
     * Dropping the Vibrator after cancel makes the next vibrate call fetch it again; ring and
     * notification stops both end up here.
     */
    public void stopVibrate() {
    	if (vibrator!=null)
    	{
    		vibrator.cancel();
    		vibrator = null;
    	}
    }
    
    /**
     * Each call builds a new non-looping busy tone; its completion callback clears busyPlayer.
     */
    public void startPlayBusy() {
    	busyPlayer = new ResPlayer(CALL_END_PLAYER,R.raw.callend,false);
    	busyPlayer.start();
    }
    
    public void stopPlayBusy() {
    	if (busyPlayer!=null)
    	{
    		busyPlayer.stop();
    		busyPlayer = null;
    	}
    }
    
    /**
     * Raises the music stream, which every ResPlayer and the FilePlayer use, to its top step;
     * errors are only printed.
     */
    public static void setMaxVolumn() {
    	try {
    	AudioManager manager = (AudioManager)PhoneService.getPhoneService().getSystemService(Context.AUDIO_SERVICE);
    	   int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	   Log.i("SMSM", "max volumn:"+max);
           manager.setStreamVolume(AudioManager.STREAM_MUSIC,max,AudioManager.FLAG_VIBRATE);
    	}
        catch(Exception e)
        {
        	e.printStackTrace();
        }
   }
    
	private void startDefaultRing(String ring) {
		
		try {
			initializeDefaultRingPlayer(ring);
			if (defaultRingPlayer != null)
				defaultRingPlayer.start();
			// && binds tighter than ||, so this vibrates when the ring level is 0 and the setting
			// is only-when-silent, or whenever the setting is on, using the values from the latest
			// getSysVolume.
			if (ringVolume == 0&&ringVibration==AudioManager.VIBRATE_SETTING_ONLY_SILENT
					||ringVibration==AudioManager.VIBRATE_SETTING_ON) {
				vibrateRing();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void stopDefaultRing() {
        if (defaultRingPlayer!=null)
        {
       	 defaultRingPlayer.stop();
       	 defaultRingPlayer.release();
       	 defaultRingPlayer = null;
        }
        stopVibrate();
	}
	
	public void startRing(String ring) {
		startDefaultRing(ring);
	}
	
	/**
	 * Stops and releases the ring player, cancels vibration, then stops filePlayer, which must
	 * already exist from initialize.
	 */
	public void stopRing() {
		stopDefaultRing();
		filePlayer.stop();
	}
	
	private void vibrateNotify() {
    	Context c = PhoneService.getPhoneService();
    	if (c!=null)
    	{
	    	if (vibrator == null)
	    		vibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
	    	// Played once, since repeat index -1 turns looping off.
	    	long[] pattern = {200,200,200,200};
	    	vibrator.vibrate(pattern,-1);
    	}
	}
	
	public void startSmsNotify() {
		try {
			initializeSmsNotifyPlayer();
			// If setup failed, start throws here and the catch below also skips the vibration.
			smsNotifyPlayer.start();
			// Same vibrate rule as the ringtone, using the notification level and setting.
			if (smsNotifyVolume==0&&smsVibration==AudioManager.VIBRATE_SETTING_ONLY_SILENT
					||smsVibration==AudioManager.VIBRATE_SETTING_ON)
			{
				vibrateNotify();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopSmsNotify() {
		// Vibration is cancelled only when a notification player exists; the player is released,
		// so the next startSmsNotify builds a fresh one.
		if (smsNotifyPlayer!=null)
        {
			smsNotifyPlayer.stop();
			smsNotifyPlayer.release();
			smsNotifyPlayer = null;
			stopVibrate();
        }
	}
	
	/**
	 * Plays one pass of the wait tone unless it was cancelled (waitResId 0) or a pass is already
	 * playing.
	 */
	private void startWaitPlay() {
		
		LogManager.i("JALVIRO_CALL", "is time to play wait tone,resid:%d",waitResId);

		if (waitResId!=0&&waitPlayer==null)
		{
			waitPlayer =  new ResPlayer(WAIT_PLAYER,waitResId,false);
			waitPlayer.start();
		}
	}
	
	/**
	 * An id of 0 is ignored and leaves any earlier wait setup as it was. Otherwise the tone plays
	 * after waitSecs seconds, then again waitSecs after each pass ends, because resPlayerCompleted
	 * restarts the timer.
	 */
	public void startWaitPlay(int id,int waitSecs) {
		
		LogManager.i("JALVIRO_CALL", "start waitplay,waitplayer:%s,wait:%s,res:%d",
				waitPlayer,waitSecs,id);
		
		if (id != 0) {
			waitResId = id;
			this.waitSecs = waitSecs;
			startWaitPlayerTimer();
		}
	}
	
	/**
	 * With 0 seconds the pass starts at once on the calling thread; otherwise a one-shot Timer
	 * fires on its own thread and hands the timeout to the main looper by the name
	 * waitPlayTimeOut, so the player fields are changed there.
	 */
	private void startWaitPlayerTimer() {
		LogManager.i("JALVIRO_CALL", "set timer to play wait:%d",waitSecs);
		if (waitSecs==0)
		{
			startWaitPlay();
		}
		else{
			waitPlayTimer = new Timer();
			waitPlayTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					
					MainLooperHandler.sharedHandler().performOnMainLooper(MyAudioManager.this, "waitPlayTimeOut");
				}
				
			}, waitSecs*1000);
		}
	}
	
	/**
	 * Runs on the main looper after the delay; the timer is cleared first so stopWaitPlay won't
	 * cancel one that has already fired.
	 */
	public void waitPlayTimeOut() {
		waitPlayTimer = null;
		startWaitPlay();
	}
	
	/**
	 * Clearing waitResId makes a timeout already posted to the main looper a no-op, and nulling
	 * waitPlayer keeps a late completion report from restarting the timer.
	 */
	public void stopWaitPlay() {
		LogManager.i("JALVIRO_CALL", "stop waitplay,waitplayer:%s",
				waitPlayer);
		waitResId = 0;
		waitSecs = 0;
		if (waitPlayTimer!=null) {
			waitPlayTimer.cancel();
			waitPlayTimer = null;
		}
		if (waitPlayer!=null)
		{
			waitPlayer.stop();
			waitPlayer = null;
		}
	}
	
	/**
	 * Starts a looping ring-back tone only if none is active; repeat calls are ignored until
	 * stopRingBack.
	 */
	public void startRingBack() {
		LogManager.i("JALVIRO_CALL", "start ringback,ringbackplayer:%s",
				ringBackPlayer);
		if (ringBackPlayer==null)
		{
			ringBackPlayer = new ResPlayer(RING_BACK_PLAYER,R.raw.ringback,true);
			ringBackPlayer.start();
		}
		
	}
	
	public void stopRingBack() {
		LogManager.i("JALVIRO_CALL", "stop ringback,ringbackplayer:%s",
				ringBackPlayer);
		if (ringBackPlayer!=null)
		{
			ringBackPlayer.stop();
			ringBackPlayer = null;
		}
	}
	
	
	/**
	 * Sets the system microphone mute flag directly; no mute state is kept here.
	 */
	public void mute(boolean on) {
		AudioManager audioManager = (AudioManager)PhoneService
    			.getPhoneService().getSystemService(Context.AUDIO_SERVICE);
		
		Log.i("CALL", "mute:"+on+",now:"+audioManager.isMicrophoneMute());
		audioManager.setMicrophoneMute(on);
    }
	
	/**
	 * Changes the speakerphone only when its state differs; with no PhoneService instance both
	 * speaker helpers do nothing.
	 */
	public static void openSpeaker() {
    	
    	Context c = PhoneService.getPhoneService();
    	if (c!=null)
    	{
    		try{
    	        AudioManager audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
    	        if (!audioManager.isSpeakerphoneOn())
    	        	audioManager.setSpeakerphoneOn(true);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    public static void closeSpeaker() {
    	Context c = PhoneService.getPhoneService();
    	if (c!=null)
    	{
    		try{
    			AudioManager audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
	    		if (audioManager.isSpeakerphoneOn())
	    			audioManager.setSpeakerphoneOn(false);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
	
	/**
	 * Wraps a looping music-stream MediaPlayer with a status byte so stop and the asynchronous
	 * prepare callback agree: a stop during PREPARING becomes PREPARESTOP, and onPrepared then
	 * returns to IDLE instead of starting. Errors go to playFileFailed and reset status to IDLE.
	 */
	private static class FilePlayer implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener {
		
		private static final byte STATUS_IDLE = 0;
		private static final byte STATUS_PREPARING = 1;
		private static final byte STATUS_PLAYING = 2;
		private static final byte STATUS_PREPARESTOP = 3;
		private MediaPlayer player;
		private byte status;
		
		/**
		 * If setup throws, player is null while status keeps its default IDLE, so stop never
		 * touches it.
		 */
		public FilePlayer() {
			try{
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnPreparedListener(this);
				player.setOnErrorListener(this);
				player.setOnCompletionListener(this);
				player.setLooping(true);
				status = STATUS_IDLE;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				player = null;
			}
		}
		
		public void stop()
		{
			// The speaker is switched off on every stop, even when nothing was playing.
			closeSpeaker();
			
			if (status!=STATUS_IDLE&&status!=STATUS_PREPARESTOP)
			{
				// A stop while still preparing is deferred until onPrepared
				if (status==STATUS_PREPARING)
				{
					status = STATUS_PREPARESTOP;
				}
				else{
					try{
						player.stop();
					}
					catch(Exception e){
						e.printStackTrace();
					}
					status = STATUS_IDLE;
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			MyAudioManager.sharedManager().playFileFailed();
			status = STATUS_IDLE;
			// Returning false marks the error as unhandled, so MediaPlayer also calls
			// onCompletion, which does nothing here.
			return false;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Only PREPARING starts playback; PLAYING means it already runs, and IDLE means an
			// error or stop came first.
			if (status!=STATUS_IDLE)
			{
				if (status==STATUS_PREPARESTOP)
				{
					status = STATUS_IDLE;
				}
				else if (status==STATUS_PLAYING)
				{
					
				}
				else{
					try {
						player.start();
						status = STATUS_PLAYING;
					}
					catch(Exception e)
					{
						e.printStackTrace();
						status = STATUS_IDLE;
						MyAudioManager.sharedManager().playFileFailed();
					}
				}
			}
		}
		
	}
	
	/**
	 * Plays a raw resource once or in a loop through MediaPlayer.create and reports its id to the
	 * shared manager when it ends or fails. If create returns null, the exception lands in the
	 * catch, player stays null and start returns false.
	 */
	private static class ResPlayer implements MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener
	{
		private int playerId;
		private MediaPlayer player;
		
		public ResPlayer(int playerId,int resId,boolean looping) {
			try{
				this.playerId = playerId;
				player =  MediaPlayer.create(PhoneService.getPhoneService(), resId);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setLooping(looping);
			}
			catch(Exception e)
			{
				Log.i("CALL", "ResId:"+resId+",faield:"+e.getMessage());
				e.printStackTrace();
				player = null;
			}
		}
		
		public boolean start() {
			boolean started = false;
			
			if (player!=null)
			{
				try{
					player.start();
					started = true;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
			return started;
		}
		
		/**
		 * Releases the player, so a ResPlayer can't be restarted; callers drop their reference
		 * right after. A null player's exception is caught and printed.
		 */
		public void stop() {
			try{
				player.stop();
				player.release();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// Releases the finished player, then lets the manager clear its field or, for the wait
			// tone, schedule the next pass.
			mp.release();
			MyAudioManager.sharedManager().resPlayerCompleted(playerId,true);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The player is not released here; returning false makes MediaPlayer call onCompletion
			// as well, which releases it and reports the same id again with success true.
			MyAudioManager.sharedManager().resPlayerCompleted(playerId,false);
			return false;
		}
	}

	public void playFileFailed() {
		
	}
	
	/**
	 * success is not used, and RING_PLAYER or an unknown id changes nothing. The wait case
	 * restarts the timer only while waitPlayer is set, so a second report for the same pass, or
	 * one after stopWaitPlay, starts nothing.
	 */
	public void resPlayerCompleted(int playerId,boolean success) {
		
		LogManager.i("JALVIRO_CALL", "call audio player:%d end",playerId);
		switch(playerId)
		{
		case RING_BACK_PLAYER:
			ringBackPlayer = null;
			break;
		case CALL_END_PLAYER:
			busyPlayer = null;
			break;
		case WAIT_PLAYER:
			if (waitPlayer!=null) {
				waitPlayer = null;
				startWaitPlayerTimer();
			}
			break;
		}
	}
}
