package cn.com.util;

import java.util.Calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.iosdialog.MyAlertDialog;
import cn.com.iosdialog.WheelMain;

import com.cn.selnerix.R;

/**
 * The return dialog of a borrowing: the return date and a remark. The date shows prefilled; a
 * tap on it opens the date wheels, and their OK writes the picked date back.
 */
public class CustomDialogW {

	public static class Builder extends CustomDialog.Builder {
		private final TextView returnDate;

		/**
		 * showEdit, multiLine and hint are those of CustomDialog.Builder; the date fills the
		 * return-date field and the remark the text field.
		 */
		public Builder(Context context, boolean showEdit, boolean multiLine, String hint, String date,
				String remark) {
			super(context, showEdit, multiLine, hint, remark);
			returnDate = (TextView) layout.findViewById(R.id.dialog_return_date);
			returnDate.setVisibility(View.VISIBLE);
			returnDate.setText(date);
			returnDate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pickDate();
				}
			});
		}

		public TextView getReturnDate() {
			return returnDate;
		}

		private void pickDate() {
			View timepickerview = LayoutInflater.from(context).inflate(R.layout.timepicker, null);
			final WheelMain wheelMain = new WheelMain(timepickerview, "date");
			Calendar calendar = Calendar.getInstance();
			wheelMain.initDateTimePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			MyAlertDialog dateDialog = new MyAlertDialog(context).builder()
					.setTitle(context.getString(R.string.seldate)).setView(timepickerview)
					.setNegativeButton(context.getString(R.string.cancel), new View.OnClickListener() {
						public void onClick(View v) {
						}
					});
			dateDialog.setPositiveButton(context.getString(R.string.ok), new View.OnClickListener() {
				public void onClick(View v) {
					returnDate.setText(wheelMain.getTime());
				}
			});
			dateDialog.show();
		}
	}
}
