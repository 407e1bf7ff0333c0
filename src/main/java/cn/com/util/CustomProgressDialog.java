package cn.com.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.selnerix.R;

/**
 * The loading dialog: an image that plays the given tween animation (R.anim.loading) and an
 * optional message. dismiss() is Dialog's, so it may be called from a worker thread and does
 * nothing when the dialog was never shown. Back cancels it, since some error paths never
 * dismiss it.
 */
public class CustomProgressDialog extends Dialog {

	private final int animResId;
	private final ImageView image;

	public CustomProgressDialog(Context context, String message, int animResId) {
		super(context, R.style.HelperDialog);
		this.animResId = animResId;
		setContentView(R.layout.custom_progress_dialog);
		setCanceledOnTouchOutside(false);
		image = (ImageView) findViewById(R.id.loading_image);
		TextView text = (TextView) findViewById(R.id.loading_message);
		text.setText(message);
		text.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		image.startAnimation(AnimationUtils.loadAnimation(getContext(), animResId));
	}
}
