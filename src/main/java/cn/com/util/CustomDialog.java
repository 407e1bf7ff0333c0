package cn.com.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cn.selnerix.R;

/**
 * An input dialog made by its Builder: a title, a message, a text field and two buttons. The
 * positive button only calls its listener, so a caller keeps the dialog open on bad input and
 * dismisses it itself; the negative button calls its listener and closes the dialog. The
 * CustomDialogCode, P, M and W builders extend this one.
 */
public class CustomDialog {

	public static class Builder {
		final Context context;
		final View layout;
		final Dialog dialog;
		private final EditText editText;

		/**
		 * @param showEdit whether the text field shows
		 * @param multiLine a multi-line text field instead of a single line
		 * @param hint the text field's hint
		 * @param text the text field's initial text
		 * @param unused differs between two lists that show the same dialog; nothing depends on it
		 * @param editHeightDp the least height of the text field, in dp
		 */
		public Builder(Context context, boolean showEdit, boolean multiLine, String hint, String text,
				boolean unused, int editHeightDp) {
			this(context, showEdit, multiLine, hint, text);
			editText.setMinHeight((int) (editHeightDp * context.getResources().getDisplayMetrics().density));
		}

		Builder(Context context, boolean showEdit, boolean multiLine, String hint, String text) {
			this.context = context;
			layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			dialog = new Dialog(context, R.style.HelperDialog);
			dialog.setContentView(layout);
			editText = (EditText) layout.findViewById(R.id.dialog_edit);
			editText.setVisibility(showEdit ? View.VISIBLE : View.GONE);
			editText.setHint(hint);
			editText.setText(text);
			editText.setSingleLine(!multiLine);
			if (multiLine) {
				editText.setGravity(Gravity.TOP);
			}
		}

		public void setTitle(String title) {
			((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
		}

		public void setMessage(String message) {
			((TextView) layout.findViewById(R.id.dialog_message)).setText(message);
		}

		public void setPositiveButton(String text, final DialogInterface.OnClickListener listener) {
			Button button = (Button) layout.findViewById(R.id.dialog_positive);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}

		public void setNegativeButton(String text, final DialogInterface.OnClickListener listener) {
			Button button = (Button) layout.findViewById(R.id.dialog_negative);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
					dialog.dismiss();
				}
			});
		}

		public Dialog create() {
			return dialog;
		}

		public EditText getEditText() {
			return editText;
		}

		/** Shows the agree / disagree choice with these labels, neither checked. */
		void showChoice(String agree, String disagree) {
			layout.findViewById(R.id.dialog_choice).setVisibility(View.VISIBLE);
			((TextView) layout.findViewById(R.id.dialog_agree)).setText(agree);
			((TextView) layout.findViewById(R.id.dialog_disagree)).setText(disagree);
		}

		/** The agree button of the choice that showChoice shows (CustomDialogM and P). */
		public RadioButton getAgree() {
			return (RadioButton) layout.findViewById(R.id.dialog_agree);
		}

		public RadioButton getDisagree() {
			return (RadioButton) layout.findViewById(R.id.dialog_disagree);
		}
	}
}
