package cn.com.util;

import android.content.Context;

/**
 * The safety-confirmation dialog: the text field and a choice of "正常" (agree) or "异常" (disagree,
 * an exception found), neither checked at first.
 */
public class CustomDialogP {

	public static class Builder extends CustomDialog.Builder {

		/** The arguments are those of CustomDialog.Builder: showEdit, multiLine, hint, text. */
		public Builder(Context context, boolean showEdit, boolean multiLine, String hint, String text) {
			super(context, showEdit, multiLine, hint, text);
			showChoice("正常", "异常");
		}
	}
}
