/*
 * Checks that the audio classes release their MediaPlayer or MediaRecorder. Two shadows make the
 * test strict: the player shadow throws on stop() unless the player was prepared or already
 * stopped, and the recorder shadow always throws on stop(). Setup makes PhoneService reachable
 * through its static weak reference without running its lifecycle, gives every media source a 1000
 * ms duration, and records each player as it is created, so players.get(n) is the n-th player
 * made.
 */
package com.jalviro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.jalviro.phone.PhoneService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * The rings, tones, voice messages and recordings let go of their media player or recorder once
 * they are replaced, stopped or played out, and a ring that cannot be loaded rings the default
 * ringtone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AudioTest.Player.class, AudioTest.Recorder.class })
public class AudioTest {

	/** The phone's player: stop() throws unless the player was prepared. */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		@Implementation
		protected void _stop() {
			// Stopping a player that was never prepared throws, so any code path that stops too
			// early fails the test.
			if (!isPrepared() && getState() != State.STOPPED)
				throw new IllegalStateException("stop() in state " + getState());
			super._stop();
		}
	}

	/** The phone's recorder: no sound comes here, so stop() fails as it does with no data. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		static Recorder last;

		@Implementation
		protected void stop() {
			// The recorder is kept before throwing, so the test can read its state after stop()
			// fails.
			last = this;
			throw new RuntimeException("stop failed.");
		}
	}

	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private PhoneService service;
	private final MyAudioManager audio = MyAudioManager.sharedManager();

	@Before
	public void setUp() throws Exception {
		// The service the audio classes ask for, without starting its life (one a JVM).
		service = Robolectric.buildService(PhoneService.class).get();
		// The private static field is set by reflection, so the code that asks for the service
		// gets this instance. Only a WeakReference holds it there, and the test's own field keeps
		// it alive.
		Field running = PhoneService.class.getDeclaredField("phoneService");
		running.setAccessible(true);
		running.set(null, new WeakReference<PhoneService>(service));
		audio.initialize();
		// MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private State state(int player) {
		return shadowOf(players.get(player)).getState();
	}

	@Test
	public void ringStartedAgainOrStoppedIsReleased() {
		// Starting the ring a second time must end the first player. Stopping must end the second.
		// A third start must make a new, playing player.
		audio.startRing("file:///sdcard/ring.mp3");
		audio.startRing("file:///sdcard/ring.mp3");
		assertEquals(State.END, state(0));
		audio.stopRing();
		assertEquals(State.END, state(1));
		audio.startRing("file:///sdcard/ring.mp3");
		assertEquals(State.STARTED, state(2));
	}

	@Test
	public void ringThatCannotBeLoadedRingsTheDefaultRingtone() {
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The default ringtone setting points at tone, and loading the ring file throws an
		// IOException.
		Settings.System.putString(service.getContentResolver(), Settings.System.RINGTONE, tone.toString());
		Uri gone = Uri.parse("file:///sdcard/gone.mp3");
		ShadowMediaPlayer.addException(DataSource.toDataSource(service, gone), new IOException("gone"));
		audio.startRing(gone.toString());
		// The last player made must be playing the default ringtone's URI.
		assertEquals(tone, shadowOf(players.get(players.size() - 1)).getSourceUri());
		assertEquals(State.STARTED, state(players.size() - 1));
		// Stopping the ring leaves no player started after the test.
		audio.stopRing();
	}

	@Test
	public void smsNotifyReleasesTheLastOne() {
		Settings.System.putString(service.getContentResolver(), Settings.System.NOTIFICATION_SOUND,
				"content://media/internal/audio/media/8");
		audio.startSmsNotify();
		// A second notification sound must release the first player while the new one plays.
		audio.startSmsNotify();
		assertEquals(State.END, state(0));
		assertEquals(State.STARTED, state(1));
	}

	@Test
	public void tonesStoppedOrPlayedOutAreReleased() {
		audio.startRingBack();
		audio.stopRingBack();
		assertEquals(State.END, state(0));
		audio.startPlayBusy();
		// Idling the main looper 2 s outlasts the 1000 ms duration, so the busy tone plays out and
		// its completion releases it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(State.END, state(1));
	}

	@Test
	public void voiceMessageThatCannotBeLoadedIsReleased() {
		String file = "/sdcard/gone.amr";
		ShadowMediaPlayer.addException(DataSource.toDataSource(service, Uri.fromFile(new File(file))),
				new IOException("gone"));
		// A load failure makes start return false and must still end the player it created.
		assertFalse(new SmsAudioPlayer(null).start(0, file));
		assertEquals(State.END, state(0));
	}

	@Test
	public void recordingStoppedWithNoDataIsReleased() {
		SmsAudioRecorder recorder = new SmsAudioRecorder();
		// No sound reaches the recorder, so stop() throws. The recorder must end up released
		// anyway.
		assertTrue(recorder.start(new File(service.getCacheDir(), "voice.amr").getPath()));
		recorder.stop();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.last.getState());
	}
}
