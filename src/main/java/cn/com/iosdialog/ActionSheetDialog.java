package cn.com.iosdialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn.selnerix.R;

/**
 * A sheet of choices at the bottom of the screen. Single-select: a tap on a row closes the sheet
 * and hands the row's index (0 for the first), label and value to the listener. Multi-select: the
 * rows are check boxes that a tap toggles, and the OK listener reads getSelectItems(). The OK
 * button shows once setOkButton names it, in either mode; a cancel row closes the sheet.
 */
public class ActionSheetDialog {

	public static final int ACTIONSHEETDIALOGTYPE_SIMGLESELECT = 0;
	public static final int ACTIONSHEETDIALOGTYPE_MULITISELECT = 1;

	public enum SheetItemColor {
		Blue("#1E88E5");

		private final String color;

		SheetItemColor(String color) {
			this.color = color;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which, String itemText, String itemValue);
	}

	private final Context context;
	private final int type;
	private Dialog dialog;
	private View layout;
	private String[] items;
	private String[] values;
	private final List<CheckBox> checks = new ArrayList<CheckBox>();

	public ActionSheetDialog(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	public ActionSheetDialog builder() {
		layout = LayoutInflater.from(context).inflate(R.layout.action_sheet, null);
		layout.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		layout.findViewById(R.id.sheet_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog = new Dialog(context, R.style.HelperDialog);
		dialog.setContentView(layout);
		dialog.getWindow().setGravity(Gravity.LEFT | Gravity.BOTTOM);
		return this;
	}

	public ActionSheetDialog setTitle(String title) {
		TextView text = (TextView) layout.findViewById(R.id.sheet_title);
		text.setText(title);
		text.setVisibility(View.VISIBLE);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog setOkButton(String text) {
		Button button = (Button) layout.findViewById(R.id.sheet_ok);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		return this;
	}

	public void setOkListener(View.OnClickListener listener) {
		layout.findViewById(R.id.sheet_ok).setOnClickListener(listener);
	}

	/**
	 * Adds a row for each label, paired by index with its value. selectedValues lists the values
	 * checked at first in multi-select mode; the listener serves single-select mode.
	 */
	public ActionSheetDialog addSheetItem(String[] items, String[] values, String[] selectedValues,
			SheetItemColor color, final OnSheetItemClickListener listener) {
		this.items = items;
		this.values = values;
		List<String> selected = Arrays.asList(selectedValues);
		LinearLayout rows = (LinearLayout) layout.findViewById(R.id.sheet_rows);
		for (int i = 0; i < items.length; i++) {
			TextView row;
			if (type == ACTIONSHEETDIALOGTYPE_MULITISELECT) {
				CheckBox check = new CheckBox(context);
				check.setChecked(selected.contains(values[i]));
				checks.add(check);
				row = check;
			} else {
				row = new TextView(context);
				row.setGravity(Gravity.CENTER);
				final int which = i;
				final String text = items[i];
				final String value = values[i];
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						listener.onClick(which, text, value);
					}
				});
			}
			row.setText(items[i]);
			row.setTextColor(Color.parseColor(color.color));
			row.setTextSize(16);
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad, pad);
			rows.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		return this;
	}

	/** The checked rows, in list order, each as "value,label". */
	public List<String> getSelectItems() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < checks.size(); i++) {
			if (checks.get(i).isChecked()) {
				list.add(values[i] + "," + items[i]);
			}
		}
		return list;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
