package cn.com.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utility {
	/** The BaseActivity instances alive, in creation order. */
	public static List<Activity> activities = new ArrayList<Activity>();

	private static Handler handler;
	private static final ExecutorService queue = Executors.newSingleThreadExecutor();

	/** Creates the main-thread handler that post() uses; repeated calls keep it. */
	public static synchronized void initHandler() {
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
	}

	/** Runs the runnable on the main thread. */
	public static void post(Runnable runnable) {
		initHandler();
		handler.post(runnable);
	}

	/**
	 * Runs the task on the worker thread, one task at a time in the order queued. Its result is
	 * ignored, and anything it throws is swallowed (kept in the discarded Future).
	 */
	public static void queueExecute(Callable<Boolean> task) {
		queue.submit(task);
	}
}
