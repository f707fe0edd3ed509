/*
 * Plays both the phone's owner and its system in one long run. The owner's part is clicks, touches
 * and data seeded into the providers. The system part keeps a stack of Screens, builds each
 * activity the app starts, runs started services through one controller per class, and tears down
 * screens that finish. step() advances the main looper 20 ms, delivers sent SMS, handles what was
 * started, then sleeps 20 ms, and pump and waitFor both loop on it. Soft checks collect in failed
 * and fail the test at the end, while a waitFor timeout fails at once after a screenshot.
 */
package com.jalviro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import com.jalviro.data.CallManager;
import com.jalviro.data.CallRecordManager;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.CallActivity;
import com.jalviro.ui.CallModeSetActivity;
import com.jalviro.ui.CallTypeSelectorActivity;
import com.jalviro.ui.FlipImageActivity;
import com.jalviro.ui.LoginActivity;
import com.jalviro.ui.MainActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as a phone would, from the launcher activity HelloActivity, against the
 * server replacement, on the phone's stand-in parts. Every activity and service the app starts is
 * run in turn; a screenshot of each screen reached goes to target/screens. The owner skips the guide,
 * signs up with the verify code the server texts, looks at the five tabs (call log, contacts, a
 * contact added meanwhile, SMS, dial-pad search), takes the day's free minutes and makes a callback
 * call, which the server rings back and the app answers. Not a test (surefire's pattern skips it):
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {

	/**
	 * The number of contact 李四; the call log entry and the SMS use it too, so the same person
	 * shows in three tabs.
	 */
	private static final String FRIEND = "13900000001";

	/** an activity the app started, who started it and with which intent */
	private static class Screen {
		/**
		 * Holds the activity's lifecycle; get() reads the activity through it.
		 */
		ActivityController<? extends Activity> controller;
		/**
		 * caller is the Screen that was on top when this one started; finished() uses it to return
		 * a result and to resume it.
		 */
		Screen caller;
		Intent intent;
		/**
		 * True only when a pending startActivityForResult matched this intent with a request code
		 * of 0 or more.
		 */
		boolean forResult;

		Activity get() {
			return controller.get();
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The activity stack: the last element is the top, the one top() returns and the caller of the
	 * next start.
	 */
	private final List<Screen> screens = new ArrayList<Screen>();
	/**
	 * One controller per service class; a repeated start reuses it and only gets another
	 * startCommand.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	/**
	 * Simple class names in first-reached order, printed on timeout and at the end.
	 */
	private final Set<String> reached = new LinkedHashSet<String>();
	private final List<String> failed = new ArrayList<String>();
	private final File shots = new File("target/screens");
	/**
	 * Counts only the screenshots Phone.shot reported as written, so file numbers stay
	 * consecutive.
	 */
	private int shotNumber = 0;
	/**
	 * The dialog that was current before the call type was picked; studyButton ignores it so only
	 * a newer dialog counts.
	 */
	private Dialog oldDialog;

	@Test
	public void start() throws Exception {
		Phone.server();
		Phone.install();
		shots.mkdirs();
		// Old files are deleted so the numbered screenshots come only from this run.
		for (File f : shots.listFiles())
			f.delete();
		// Contacts, calls and the SMS are inserted before launch, so the app's first loads already
		// see them.
		seedPhone();

		say("启动 " + Phone.server().getBaseUrl() + " 本机号码 " + Phone.NUMBER);
		// The launcher intent goes through the same start() as any intent the app fires, with no
		// caller.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, false);

		// Either the guide or the main screen may come up first; the guide steps run only when it
		// does.
		waitFor("引导页或主界面", () -> top() instanceof FlipImageActivity || top() instanceof MainActivity, 30);
		if (top() instanceof FlipImageActivity) {
			// Pages 2 and 3: each fling moves the guide one page before its screenshot.
			for (int page = 2; page <= 3; page++) {
				fling(top());
				pump(300);
				shot("引导页" + page);
			}
			// the user skips the one-key sign-up and signs up with a verify code
			top().onBackPressed();
			waitFor("登录", () -> top() instanceof LoginActivity, 10);
			LoginActivity login = (LoginActivity) top();
			login.findViewById(R.id.getVerifyBtn).performClick();
			final EditText code = (EditText) login.findViewById(R.id.userLoginPwd);
			// Ends when the code field is filled from the texted SMS, or when LoginActivity is no
			// longer on top.
			waitFor("短信验证码", () -> code.getText().length() > 0 || !(top() instanceof LoginActivity), 30);
			say("验证码短信自动填入: " + code.getText());
			// The login screenshot is taken only if that screen is still on top.
			if (top() == login)
				shot("登录-验证码");
		}
		waitFor("主界面", () -> top() instanceof MainActivity, 30);
		final MainActivity main = (MainActivity) top();
		// Tabs are read only after PhoneService and both data managers report ready; the extra
		// second that follows lets the lists fill.
		waitFor("电话服务与数据", () -> PhoneService.isReady() && PhoneContactManager.sharedManager().isInitialized()
				&& CallRecordManager.sharedManager().isInitialized(), 30);
		pump(1000);

		String[] tabs = { "拨号", "联系人", "短信", "充值", "设置" };
		// Tab index i matches tabs[i]; the fixed indexes 0 to 4 used below rely on this order.
		for (int i = 0; i < tabs.length; i++) {
			main.getTabHost().getTabWidget().getChildAt(i).performClick();
			pump(500);
			shot("主界面-" + tabs[i]);
		}

		// call log in the dial tab
		main.getTabHost().getTabWidget().getChildAt(0).performClick();
		pump(300);
		// A soft check: a miss is recorded in failed and the run goes on.
		check("拨号页显示通话记录", Phone.listShows(main, R.id.callRecordlist, "李四") && Phone.listShows(main, R.id.callRecordlist, "13700000003"));

		// contacts tab, then a contact added while the app runs
		main.getTabHost().getTabWidget().getChildAt(1).performClick();
		pump(300);
		check("联系人页显示通讯录", Phone.listShows(main, R.id.allContactList, "张三") && Phone.listShows(main, R.id.allContactList, "李四"));
		// Added after the app has loaded its contacts, so the list must pick up the change while
		// the app runs.
		Phone.addContact("赵六", "13600000006");
		waitFor("新加联系人", () -> Phone.listShows(main, R.id.allContactList, "赵六"), 20);
		shot("主界面-联系人-新加");
		check("新加的联系人显示在联系人页", Phone.listShows(main, R.id.allContactList, "赵六"));

		// SMS tab
		main.getTabHost().getTabWidget().getChildAt(2).performClick();
		pump(500);
		check("短信页显示短信", Phone.listShows(main, R.id.smsList, "晚上一起吃饭"));

		// dial-pad search
		main.getTabHost().getTabWidget().getChildAt(0).performClick();
		pump(300);
		// 1390 is the prefix of FRIEND, so the dial-pad search should list 李四.
		dial(main, "1390");
		pump(500);
		shot("拨号盘查找");
		check("拨号盘查找到联系人", Phone.listShows(main, R.id.dialFindList, "李四"));

		// the daily sign-in gives free minutes
		main.getTabHost().getTabWidget().getChildAt(3).performClick();
		pump(300);
		main.findViewById(R.id.userSign).performClick();
		pump(2000);
		shot("主界面-充值-签到");
		// Any dialog the sign-in left showing is closed so it can't be taken for a later one.
		dismissDialog();

		// call mode: the user picks the call type for each call
		main.getTabHost().getTabWidget().getChildAt(4).performClick();
		pump(300);
		main.findViewById(R.id.callModeSet).performClick();
		waitFor("呼叫模式", () -> top() instanceof CallModeSetActivity, 10);
		// The option is found by its tag CALL_MODE_SELECT inside modeSelectContent, not by an id.
		top().findViewById(R.id.modeSelectContent).findViewWithTag(CallManager.CALL_MODE_SELECT).performClick();
		pump(300);
		shot("手动选择");
		top().onBackPressed();
		waitFor("回到主界面", () -> top() instanceof MainActivity, 10);

		// a callback call: the server rings this phone, the app answers
		main.getTabHost().getTabWidget().getChildAt(0).performClick();
		pump(300);
		dial(main, "0000001");
		pump(300);
		main.findViewById(R.id.callNumberView).performClick();
		waitFor("呼叫方式", () -> top() instanceof CallTypeSelectorActivity, 20);
		// Remembered before the selector click so studyButton reacts only to a dialog shown after
		// it.
		oldDialog = ShadowDialog.getLatestDialog();
		top().findViewById(R.id.callTypeSelNetBack).performClick();
		// The app either opens CallActivity directly or first shows an explanation dialog whose
		// negative button is enabled after a countdown.
		waitFor("回拨", () -> top() instanceof CallActivity || studyButton() != null, 20);
		if (studyButton() != null) {
			pump(300);
			shot("回拨说明");
			waitFor("回拨说明倒计时", () -> studyButton().isEnabled(), 20);
			studyButton().performClick();
		}
		// Checks reached rather than top(), since CallActivity may already be gone by the time
		// this poll runs.
		waitFor("回拨界面", () -> reached.contains("CallActivity"), 20);
		waitFor("回拨来电接听", () -> !(top() instanceof CallActivity), 30);
		// OFFHOOK on Phone.Line shows the incoming callback was answered.
		check("回拨来电已接听", Phone.Line.callState == TelephonyManager.CALL_STATE_OFFHOOK);
		pump(2000);
		// the callback call ends
		Phone.hangUp();
		pump(500);

		waitFor("回到主界面", () -> top() instanceof MainActivity, 10);
		shot("主界面-结束");
		say("到过的界面: " + reached);
		assertTrue(top() instanceof MainActivity);
		// All soft checks are reported together, after the run has reached its end.
		assertTrue("未通过: " + failed, failed.isEmpty());
	}

	// ---- the phone's owner: data already on the phone, and what the user does ----

	private void seedPhone() throws Exception {
		Phone.addContact("张三", "15900000001");
		Phone.addContact("李四", FRIEND);
		Phone.addContact("王五", "13700000005");
		// 65 seconds, one hour ago; ago is in milliseconds, so 3600000 is one hour.
		addCall(FRIEND, "李四", CallLog.Calls.INCOMING_TYPE, 65, 3600000);
		// With a null name this entry stays a bare number, which the dial-tab check looks for.
		addCall("13700000003", null, CallLog.Calls.OUTGOING_TYPE, 0, 7200000);
		ContentValues sms = new ContentValues();
		sms.put(Telephony.Sms.ADDRESS, FRIEND);
		sms.put(Telephony.Sms.BODY, "晚上一起吃饭吧");
		app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
	}

	private void addCall(String number, String name, int type, int seconds, long ago) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.CACHED_NAME, name);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DURATION, seconds);
		// The call's time is now minus ago; for example, 7200000 places it two hours before the
		// run.
		values.put(CallLog.Calls.DATE, new Date().getTime() - ago);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	private void dial(MainActivity main, String digits) {
		int[] keys = { R.id.btnDigit0, R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit3, R.id.btnDigit4,
				R.id.btnDigit5, R.id.btnDigit6, R.id.btnDigit7, R.id.btnDigit8, R.id.btnDigit9 };
		// Only digits 0 to 9 are allowed: c - '0' indexes keys, so any other character falls
		// outside the array.
		for (char c : digits.toCharArray()) {
			main.findViewById(keys[c - '0']).performClick();
			pump(50);
		}
	}

	/**
	 * A swipe from x 600 to x 100 at y 400 over 20 ms of event time, quick enough for the guide to
	 * take it as a fling.
	 */
	private void fling(Activity activity) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	private Button studyButton() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a new AlertDialog that is showing counts; its negative button is the one that
		// continues the call.
		if (dialog != oldDialog && dialog instanceof AlertDialog && dialog.isShowing())
			return ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
		return null;
	}

	private void dismissDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		pump(200);
	}

	// ---- the phone's system: runs what the app starts ----

	private Activity top() {
		// Null before the first screen, which is why shot(String) checks it.
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	private void start(Intent intent, Screen caller, boolean forResult) throws Exception {
		// Intents with no component, or for another package, are only logged; the system screens
		// they name are not run.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			say("系统界面(未运行): " + intent);
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// A single-top start of the caller's own class is delivered as a new intent to the
		// existing instance instead of pushing a copy.
		if (caller != null && caller.get().getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			caller.controller.newIntent(intent);
			return;
		}
		Screen screen = new Screen();
		screen.caller = caller;
		screen.intent = intent;
		screen.forResult = forResult;
		// The caller is paused before the new screen is created and stopped after its setup, as
		// Android orders it; a finishing caller is skipped, since finished() will tear it down.
		if (caller != null && !caller.get().isFinishing())
			caller.controller.pause();
		screen.controller = Robolectric.buildActivity(cls, intent);
		// Added before setup, so anything that polls top() while the new screen's lifecycle runs
		// already sees it.
		screens.add(screen);
		screen.controller.setup();
		if (caller != null && !caller.get().isFinishing())
			caller.controller.stop();
		reached.add(cls.getSimpleName());
		say("界面: " + cls.getSimpleName());
		shot(screen.get(), "打开");
	}

	private void finished(Screen screen) {
		// Removed first so that top() becomes the screen below while the caller is checked.
		screens.remove(screen);
		Activity activity = screen.get();
		screen.controller.pause();
		Screen caller = screen.caller;
		// The result goes back only if this screen was started for result and its caller is still
		// on the stack.
		if (caller != null && screens.contains(caller) && screen.forResult) {
			shadowOf(caller.get()).receiveResult(screen.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
		// The caller is brought back to resumed only if it is now the top and is not itself
		// finishing.
		if (caller != null && screens.contains(caller) && !caller.get().isFinishing() && top() == caller.get())
			caller.controller.restart().start().resume();
		// Stop and destroy come after the caller resumes, the order Android uses when an activity
		// finishes.
		screen.controller.stop().destroy();
		say("关闭: " + activity.getClass().getSimpleName());
	}

	private void runStarted() throws Exception {
		Intent service;
		// Services are handled first, then activities, and last any screens that are finishing,
		// including ones started in this same round.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
			ServiceController<? extends Service> controller = null;
			// Finds the existing controller for this service class, if any; since one is kept per
			// class, there is at most one match.
			for (ServiceController<? extends Service> s : services)
				if (s.get().getClass() == cls)
					controller = s;
			if (controller == null) {
				controller = Robolectric.buildService(cls, service).create();
				services.add(controller);
				reached.add(cls.getSimpleName());
				say("服务: " + cls.getSimpleName());
			}
			// Every start, new or repeated, gets its own startCommand with the intent of that
			// start.
			controller.withIntent(service).startCommand(0, services.size());
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			boolean forResult = false;
			if (!screens.isEmpty()) {
				// Started-for-result requests are looked up on the bottom screen's shadow; a match
				// needs the same intent by filterEquals.
				ShadowActivity any = shadowOf(screens.get(0).get());
				if (any.peekNextStartedActivityForResult() != null
						&& any.peekNextStartedActivityForResult().intent.filterEquals(intent)) {
					forResult = any.getNextStartedActivityForResult().requestCode >= 0;
				}
			}
			// The current top becomes the caller of the new screen.
			start(intent, screens.isEmpty() ? null : screens.get(screens.size() - 1), forResult);
		}
		// Iterates a copy because finished() removes from screens during the loop.
		for (Screen screen : new ArrayList<Screen>(screens))
			if (screen.get().isFinishing())
				finished(screen);
	}

	/** lets the app run for ms of wall time, the main looper's clock keeping pace */
	private void pump(long ms) {
		// The end is wall-clock time; do-while means at least one step runs even for 0 ms.
		long end = System.nanoTime() + ms * 1000000L;
		do {
			step();
		} while (System.nanoTime() < end);
	}

	private void step() {
		try {
			// Advances the main looper's clock by 20 ms and runs what falls due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Phone.deliverSentSms();
			runStarted();
			// The sleep gives background threads real time, such as HTTP replies, before the next
			// round.
			Thread.sleep(20);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void waitFor(String what, BooleanSupplier done, int seconds) {
		// Seconds become nanoseconds; the condition is tested before each step, so one that is
		// already true costs no step.
		long end = System.nanoTime() + seconds * 1000000000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) {
				// A screenshot and the reached list are kept before failing, to show where the run
				// stopped.
				shot("超时-" + what);
				say("到过的界面: " + reached);
				throw new AssertionError("等待超时: " + what);
			}
			step();
		}
	}

	private void check(String what, boolean ok) {
		say((ok ? "OK   " : "FAIL ") + what);
		if (!ok)
			failed.add(what);
	}

	private void shot(String name) {
		if (top() != null)
			shot(top(), name);
	}

	private void shot(Activity activity, String name) {
		// The file takes number shotNumber + 1, which is committed only if the shot is written;
		// for example, the first file written is 01-<Activity>-<name>.png.
		File file = new File(shots, String.format("%02d-%s-%s.png", shotNumber + 1, activity.getClass().getSimpleName(), name));
		// The latest dialog is passed along with the activity for the screenshot.
		if (Phone.shot(activity, ShadowDialog.getLatestDialog(), file)) {
			shotNumber++;
			say("截图: " + file);
		}
	}

	private static void say(String s) {
		// Every log line carries the [AppStart] prefix so the run's trace can be picked out of the
		// test output.
		System.out.println("[AppStart] " + s);
	}
}
