/*
 * Base class for the app tests: before each test it restarts the shared server's broker and writes
 * the server's HTTPS and MQTT addresses and a device id into the app's preferences, and after each
 * test it stops the push service. Tests drive the app through start, next and click, which run the
 * paused main looper. next and waitFor poll that looper against a real-time deadline, so the app's
 * own threads can finish their work while the main-thread work they queue still runs.
 */
package com.selvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import android.view.View;
import android.widget.EditText;

import com.selvono.activity.LoginActivity;
import com.selvono.activity.MainFragmentActivity;
import com.selvono.msgsync.ServiceManager;
import com.selvono.standin.SharedServer;
import com.selvono.standin.StandInServer;
import com.selvono.xsimple.hc.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Base of the job tests: one stand-in server for the JVM, the app pointed at it through the
 * preferences host_key, mchl_host_key, log_upload_key, app_download_host_key and mqtt_server_key, and helpers to follow the app's screens
 * from its start, as a user would.
 */
@RunWith(StandInRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class StandInTest {
	/**
	 * The server lives outside the sandbox (see StandInRunner), so this static accessor returns
	 * the same instance to every test class in the JVM.
	 */
	protected static StandInServer server() throws Exception {
		return SharedServer.get();
	}

	@Before
	public void pointAppAtStandIn() throws Exception {
		StandInServer s = server();
		// a phone that starts anew: no push session or queued push of an earlier test reaches it
		s.restartBroker();
		// Runs before the test touches the app, so the app's first request already goes to this
		// server.
		pointAppAt(s.httpsPort(), s.mqttPort());
	}

	/** Sets the preferences that point the app at a stand-in on these ports, and this phone's device id. */
	protected void pointAppAt(Object httpsPort, Object mqttPort) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("host_key", "127.0.0.1:" + httpsPort + "/mxm")
				.putString("mchl_host_key", "127.0.0.1:" + httpsPort + "/mchl/jsse")
				.putString("log_upload_key", "https://127.0.0.1:" + httpsPort + "/mxm/cloud/client/mobileFileManager")
				.putString("app_download_host_key", "https://127.0.0.1:" + httpsPort + "/mxm")
				.putString("mqtt_server_key", "tcp://127.0.0.1:" + mqttPort).commit();
		// ANDROID_ID is set to deviceId(); the bridge tests expect this value back as the login
		// token and as udid.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId());
	}

	/** Like a process that ends: the push connection of this test's app closes, so it can't contend with the next test's login as the same user. */
	@After
	public void endPushConnection() {
		// A new ServiceManager on this test's Application stops the push service; it runs after
		// every test, whether it passed or failed.
		new ServiceManager(RuntimeEnvironment.getApplication()).stopService();
	}

	/** The device id of this test's phone; tests with two users give the second its own. */
	protected String deviceId() {
		// Derived from the test class, e.g. StartTest gives dev-StartTest, so each class's phone
		// has its own id.
		return "dev-" + getClass().getSimpleName();
	}

	/** Runs the main looper, its clock following real time, so the app's timers and threads go on until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Thirty seconds of wall-clock time, independent of the looper's own clock.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Each round moves the paused looper's clock 50 ms and runs what is due, so the app's
			// delayed posts fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Boolean.TRUE.equals treats a null result from the condition as not yet met.
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			// The deadline is checked after the condition, so a condition that holds on the last
			// round still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Gives the app's background threads real time to progress between rounds.
			Thread.sleep(20);
		}
	}

	/** Starts the app as Android does: AppContext is up, then the launcher WelcomeActivity. */
	protected Activity start() {
		// setup() takes the activity through create, start and resume, so whatever it starts while
		// coming up is already queued for next().
		return Robolectric.buildActivity(com.selvono.activity.WelcomeActivity.class).setup().get();
	}

	/** A user's tap: a moment after the last one (the app ignores double taps), then the looper runs. */
	public static void click(View view) throws InterruptedException {
		// Both the wall clock and the looper clock move 600 ms before the tap, so neither sees it
		// as a second tap of the previous one.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		view.performClick();
		// Runs what the tap posted to the main thread before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A new user's way in: the app's start routes the guest to the main screen, the "me" tab offers the
	 * login screen, the user types name and password and taps login; returns the main screen then shown.
	 */
	protected MainFragmentActivity loginFromStart(String user, String pwd) throws Exception {
		// The guest's route: start goes to the main screen, the me tab then offers the login
		// screen.
		MainFragmentActivity guest = next(start(), MainFragmentActivity.class);
		click(guest.findViewById(R.id.main_me_bt));
		click(guest.findViewById(R.id.mine_information));
		// The login screen is started from the main screen, so next polls its start queue.
		LoginActivity login = next(guest, LoginActivity.class);
		((EditText) login.findViewById(R.id.text_user)).setText(user);
		((EditText) login.findViewById(R.id.text_pwd)).setText(pwd);
		click(login.findViewById(R.id.login_btn));
		// Only a successful login leads on to the main screen; otherwise next times out.
		return next(login, MainFragmentActivity.class);
	}

	/** Waits for the screen that the given one starts next and brings it up from the app's own intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
		// A one-element array lets the anonymous Callable hand the found intent back out.
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each start is seen
				// once; the application's queue is checked first, then the from activity's.
				started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (started[0] == null) {
					started[0] = shadowOf(from).getNextStartedActivity();
				}
				return started[0] != null;
			}
		});
		// Only the component's class name is compared, so a wrong screen fails with both names in
		// the message.
		if (!expected.getName().equals(started[0].getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getName() + " but " + started[0].getComponent().getClassName() + " was started");
		}
		// The expected activity is built with the app's own intent, so it sees the extras the app
		// put in; the cast through Class<?> satisfies buildActivity's type.
		return (T) Robolectric.buildActivity((Class<Activity>) (Class<?>) expected, started[0]).setup().get();
	}
}
