package com.cn.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

/** A banner that shows the ads' images in turn, moving to the next one every switchMs. */
public class AdGalleryHelper {
	private final ViewFlipper flipper;

	public AdGalleryHelper(Context context, Advertising[] ads, int switchMs) {
		flipper = new ViewFlipper(context);
		flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		flipper.setFlipInterval(switchMs);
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

	public void startAutoSwitch() {
		flipper.startFlipping();
	}
}
