package com.cn.selnerix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import labserver.LabServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.util.Utility;

/**
 * Drives the real screens against the lab-server stand-in: a fresh server with the seed data for
 * every test, a login through the login screen, and waits for the app's worker and main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LabTestCase {
	protected LabServer server;
	/** The server address as typed on the login screen. */
	protected String address;

	@Before
	public void startServer() throws Exception {
		server = LabServer.start(0);
		address = "127.0.0.1:" + server.port();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in through the login screen and waits until it has opened the home screen. */
	protected void login(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editText_IP, address);
		type(login, R.id.editText_User, user);
		type(login, R.id.editText_Password, password);
		click(login, R.id.login_submit_btn);
		settle();
		assertNotNull("no home screen after the login of " + user, nextStarted(login));
	}

	/** Waits until the worker has run every queued task, then runs what they posted to the main thread. */
	protected void settle() {
		final boolean[] done = { false };
		Utility.queueExecute(new Callable<Boolean>() {
			public Boolean call() {
				done[0] = true;
				return true;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds, for 10 s at most. */
	protected void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
	}
}
