package com.cn.selnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.TimeUnit;

import labserver.LabServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.com.util.CustomProgressDialog;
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
		assertNotNull("no home screen after the login of " + user, nextStarted(tryLogin(address, user, password)));
	}

	/** Fills in a new login screen, taps login and waits for the answer; gives the screen. */
	protected LoginActivity tryLogin(String ip, String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editText_IP, ip);
		type(login, R.id.editText_User, user);
		type(login, R.id.editText_Password, password);
		click(login, R.id.login_submit_btn);
		settle();
		return login;
	}

	/** Waits until the worker has run every queued task, then runs what they posted to the main thread. */
	protected void settle() {
		// Two rounds: what the main thread has pending (a tab's fragment, say) may queue a task,
		// and a task's reply handled there may queue the next one.
		for (int round = 0; round < 2; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			final AtomicBoolean done = new AtomicBoolean();
			Utility.queueExecute(new Callable<Boolean>() {
				public Boolean call() {
					done.set(true);
					return true;
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return done.get();
				}
			});
		}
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

	/** Whether a loading dialog that the screen showed is still on screen. */
	protected static boolean spinning(Activity screen) {
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof CustomProgressDialog && shown.isShowing()
					&& ((ContextWrapper) shown.getContext()).getBaseContext() == screen) {
				return true;
			}
		}
		return false;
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

	/** Taps the home grid's cell, checking its label; gives the screen it started, null when none. */
	protected static Intent tapCell(HomeActivity home, int cell, String label) {
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		View view = grid.getAdapter().getView(cell, null, grid);
		assertEquals(label, ((TextView) view.findViewById(R.id.tv_item)).getText().toString());
		view.findViewById(R.id.itemrl).performClick();
		return nextStarted(home);
	}

	/** Opens a home screen as the logged-in user, taps the labelled cell and opens the screen it starts. */
	protected Activity openCell(int cell, String label) {
		return open(tapCell(Robolectric.buildActivity(HomeActivity.class).setup().get(), cell, label));
	}

	/** Builds the screen the intent names and waits for its data. */
	protected Activity open(Intent intent) {
		return open(intent, classOf(intent));
	}

	/** Builds the screen, checking that the intent names it, and waits for its data. */
	protected <T extends Activity> T open(Intent intent, Class<T> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return opened;
	}

	/** Taps the view, checks that it starts this screen, builds it and waits for its data. */
	protected <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		click(from, id);
		return open(nextStarted(from), screen);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Hands the finished screen's result to the one that started it. */
	protected static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows of the screen's ConListView, as its adapter draws them, headers and footers left out. */
	protected static List<View> rows(Activity screen) {
		return rows(screen.findViewById(R.id.ConListView));
	}

	/** The rows of the list (or of the ConListView below the view), as its adapter draws them, headers and footers left out. */
	protected static List<View> rows(View root) {
		ListView list = (ListView) (root instanceof ListView ? root : root.findViewById(R.id.ConListView));
		ListAdapter adapter = list.getAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	/** The texts of the row's views of these ids, joined by spaces. */
	protected static String rowText(View row, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			text.append(text.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
		}
		return text.toString();
	}

	/** Taps the list's "查看更多" footer below the view and waits for the next page. */
	protected void loadMore(View root) {
		root.findViewById(R.id.xlistview_footer_hint).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		settle();
	}

	/** Taps the item at the index of the list that the latest popup window shows. */
	protected static void tapPopupItem(int index) {
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, index, index);
	}

	/** Picks the add button's menu item: on the instrument and borrowing lists 0 types a code, 1 scans one. */
	protected static void addMenu(Activity list, int item) {
		click(list, R.id.addbtn);
		tapPopupItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the code into the add button's code dialog and waits for the lookup. */
	protected void typeCode(Activity list, String code) {
		addMenu(list, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.dialog_edit)).setText(code);
		dialog.findViewById(R.id.dialog_positive).performClick();
		settle();
	}
}
