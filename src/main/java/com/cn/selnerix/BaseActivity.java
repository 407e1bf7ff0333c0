/*
 * Base activity that keeps each instance in Utility.activities from onCreate until onDestroy,
 * makes it Config's current context, hides the title bar and locks sensor portrait. Alerts appear
 * one dialog at a time. showAlert moves itself to the main thread, and while the static
 * showingAlert flag is set it queues further alerts. The OK button drains the queue, then clears
 * the flag and runs the runAfterAlert callback. Background threads reach toasts and alerts through
 * Handler messages, and the font getters cache typefaces loaded from assets.
 */
package com.cn.selnerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import cn.com.rmi.Constants;
import cn.com.util.Config;
import cn.com.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
	private static Typeface msyhFontTypeface;
	private static Typeface msyhBoldFontTypeface;
	/**
	 * Static, so an alert open in any BaseActivity makes every other one queue; onResume, a failed
	 * show, the last OK click and an exit result reset it.
	 */
	protected static boolean showingAlert = false;
	protected static AlertDialog showingDialog;
	
	protected int requestedOrientation = -1;
	
	private String currentAlertTitle;
	private String currentAlertMsg;
	/**
	 * Pending {title, msg} pairs in arrival order; null means no queue yet.
	 */
	protected List<String[]> alerts;
	
	private Runnable runnable;
	
	@Override
	protected void onDestroy() {
		Utility.activities.remove(this);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utility.activities.add(this);
		Config.getInstance().setCurrentContext(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
	
	protected BaseActivity() {
		Utility.initHandler();
	}

	@Override
	protected void onResume() {
		// Resetting the shared flag here keeps a dialog lost on another screen from blocking
		// alerts on this one.
		showingAlert = false;
		super.onResume();
	}
	
	protected void onResumeWithoutCheckLogin() {
		showingAlert = false;
		super.onResume();
		Config.getInstance().setCurrentContext(this);
	}
	
	/**
	 * Created while the activity is constructed, so both handlers run on the main looper and the
	 * InHandler methods may post to them from any thread.
	 */
	private Handler toastHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				Bundle bundle = (Bundle) msg.obj;
				String text = bundle.getString("msg");
				Toast.makeText(BaseActivity.this, text, Toast.LENGTH_LONG).show();
			}
		}
	};
	private Handler alertHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				Bundle bundle = (Bundle) msg.obj;
				String title = bundle.getString("title");
				String message = bundle.getString("msg");
				showAlert(title, message);
			}
		}
	};
	
	public void showToastInHandler(String msg) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		message.obj = bundle;
		toastHandler.sendMessage(message);
	}
	
	public void showAlertInHandler(Exception error) {
		Log.e("Smartbi", error.getMessage(), error);
		showAlert("Error", error.getMessage());
	}
	
	public void showAlertInHandler(String title, String msg) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("msg", msg);
		message.obj = bundle;
		alertHandler.sendMessage(message);
	}

	public void showAlert(Exception error) {
		Log.e("Smartbi", error.getMessage(), error);
		showAlert("Error", "不能连接到网络，请检查网络，或稍后重试！");
	}

	public void showAlert(final String title, final String msg) {
		// Off the main thread the call reposts itself through Utility.post and returns, so the
		// rest always runs on the main thread.
		if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
			Utility.post(new Runnable() {
				@Override
				public void run() {
					showAlert(title, msg);
				}
			});
		} else if (getWindow().isActive()) {
			// An inactive window shows and queues nothing. When queuing, title must be non-null
			// for title.equals, while msg may be null.
			synchronized (this) {
				if (showingAlert) {
					// queue the alert unless it repeats the one being shown
					if (alerts == null)
						alerts = new ArrayList<String[]>();
					if (!title.equals(currentAlertTitle) || !TextUtils.equals(msg, currentAlertMsg))
						alerts.add(new String[] { title, msg });
					return;
				} else {
					alerts = null;
				}
			}
			
			showingAlert = true;
			currentAlertTitle = title;
			currentAlertMsg = msg;
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
					.setMessage(msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							synchronized (BaseActivity.this) {
								// Each OK click shows the next queued alert and reuses this
								// listener for it, so the chain runs until the queue is empty;
								// only then does the flag clear and the callback run.
								if (alerts != null && !alerts.isEmpty()) {
									String[] alert = alerts.remove(0);
									currentAlertTitle = alert[0];
									currentAlertMsg = alert[1];
									if (getWindow().isActive()) {
										AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this).setIcon(android.R.drawable.ic_dialog_info).setTitle(alert[0])
												.setMessage(alert[1])
												.setPositiveButton(R.string.ok, this);
										try{
											showingDialog = builder.create();
											showingDialog.show();
										}catch(Throwable e ) {
											Log.e("Smartbi", "showAlert fail", e);
											showingAlert = false;
										}
									}
								} else {
									showingAlert = false;
									if (runnable != null) {
										runnable.run();
									}
								}
							}
						}
					});
			try{
				showingDialog = builder.create();
				showingDialog.show();
			}catch(Throwable e ) {
				Log.e("Smartbi", "showAlert fail", e);
				// Clearing the flag on failure stops later alerts from queuing behind a dialog
				// that never appeared.
				showingAlert = false;
			}
		}
	}
	
	/**
	 * The callback is kept and runs each time an alert queue empties, not only once.
	 */
	protected void runAfterAlert(Runnable run) {
		this.runnable = run;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An exit or restart code from a child is passed up with setResult before finishing, so it
		// unwinds each BaseActivity that started the next.
		if (resultCode == Constants.CODE_EXIT_APP || resultCode == Constants.CODE_EXIT_RESTART) {
			showingAlert = false;
			alerts = null;
			setResult(resultCode);
			this.finish();
		}
	}
	
	/**
	 * Cached statically after the first load; a failed load is swallowed and returns null, and the
	 * next call tries again.
	 */
	public Typeface getMSYHFontTypeface() {
		if (msyhFontTypeface == null) {
			try {
				msyhFontTypeface = Typeface.createFromAsset(getAssets(), "fonts/MSYH.ttf");
			} catch (Exception e) {
			}
		}
		return msyhFontTypeface;
	}
	
	public Typeface getMSYHBoldFontTypeface() {
		if (msyhBoldFontTypeface == null) {
			try {
				msyhBoldFontTypeface = Typeface.createFromAsset(getAssets(), "fonts/MSYH-BOLD.ttf");
			} catch (Exception e) {
			}
		}
		return msyhBoldFontTypeface;
	}
}
