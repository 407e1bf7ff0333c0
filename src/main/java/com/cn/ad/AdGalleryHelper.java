package com.cn.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewAnimator;

/** A banner that shows the ads' images in turn, moving to the next one every switchMs. */
public class AdGalleryHelper {
	private final ViewAnimator flipper;
	private final int switchMs;

	public AdGalleryHelper(Context context, Advertising[] ads, int switchMs) {
		flipper = new ViewAnimator(context);
		flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		this.switchMs = switchMs;
		for (Advertising ad : ads) {
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageResource(Integer.parseInt(ad.image));
			flipper.addView(image);
		}
	}

	/** The banner view, for the caller to add to its container. */
	public View getLayout() {
		return flipper;
	}

	/**
	 * Shows the next ad every switchMs. The step is posted to the view, so it stops once the view
	 * leaves its window.
	 */
	public void startAutoSwitch() {
		flipper.postDelayed(new Runnable() {
			@Override
			public void run() {
				flipper.showNext();
				flipper.postDelayed(this, switchMs);
			}
		}, switchMs);
	}
}
