package cn.com.util;

import android.content.Context;

/**
 * The dialog for typing a large-instrument code by hand: a title, a message and the text field.
 */
public class CustomDialogCode {

	public static class Builder extends CustomDialog.Builder {

		/** The arguments are those of CustomDialog.Builder: showEdit, multiLine, hint, text. */
		public Builder(Context context, boolean showEdit, boolean multiLine, String hint, String text) {
			super(context, showEdit, multiLine, hint, text);
		}
	}
}
