package cn.com.util;

import android.content.Context;

/**
 * The approval dialog: the text field and a choice of "同意" or "不同意", neither checked at
 * first.
 */
public class CustomDialogM {

	public static class Builder extends CustomDialog.Builder {

		/** The arguments are those of CustomDialog.Builder: showEdit, multiLine, hint, text. */
		public Builder(Context context, boolean showEdit, boolean multiLine, String hint, String text) {
			super(context, showEdit, multiLine, hint, text);
			showChoice("同意", "不同意");
		}
	}
}
