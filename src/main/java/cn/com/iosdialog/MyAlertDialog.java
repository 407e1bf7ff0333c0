/*
 * Wraps a Dialog whose layout is built by builder(); every setter finds its views in that layout
 * and returns this, so calls chain as new
 * MyAlertDialog(c).builder().setTitle(..).setView(..).setPositiveButton(..).show(). builder() must
 * therefore come first.
 */
package cn.com.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.selnerix.R;

/**
 * An alert with a title, a content view from the caller and up to two buttons. A button tap runs
 * its listener and then closes the dialog.
 */
public class MyAlertDialog {

	private final Context context;
	private Dialog dialog;
	private View layout;

	public MyAlertDialog(Context context) {
		this.context = context;
	}

	/**
	 * A second call makes a new layout and dialog, so whatever was set before is lost.
	 */
	public MyAlertDialog builder() {
		layout = LayoutInflater.from(context).inflate(R.layout.my_alert_dialog, null);
		dialog = new Dialog(context, R.style.HelperDialog);
		dialog.setContentView(layout);
		return this;
	}

	public MyAlertDialog setTitle(String title) {
		((TextView) layout.findViewById(R.id.alert_title)).setText(title);
		return this;
	}

	/**
	 * Each call appends one more view to the content area; nothing is removed.
	 */
	public MyAlertDialog setView(View view) {
		((LinearLayout) layout.findViewById(R.id.alert_content)).addView(view);
		return this;
	}

	public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		return setButton(R.id.alert_negative, text, listener);
	}

	public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		return setButton(R.id.alert_positive, text, listener);
	}

	private MyAlertDialog setButton(int id, String text, final View.OnClickListener listener) {
		Button button = (Button) layout.findViewById(id);
		button.setText(text);
		// Only a button that has been set is made visible.
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener runs before dismiss(), so it can still read the content view.
				listener.onClick(v);
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}
}
