package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the third-party image loader of that name, which no registry here serves. It has
 * only the members GuideActivity calls. display loads the image over HTTP on its own threads and
 * sets it on the view on the main thread. The disk-cache settings are taken and not used: each
 * display loads the image again.
 */
public class FinalBitmap {
	private int threadSize = 1;
	private ThreadPoolExecutor loader;

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	public void configBitmapLoadThreadSize(int size) {
		threadSize = size;
	}

	public void configDiskCachePath(String path) {
	}

	public void configDiskCacheSize(int size) {
	}

	/** Loads the URL's image into the view; an empty URL or a failed load leaves the view as is. */
	public void display(final ImageView view, final String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		if (loader == null) {
			loader = new ThreadPoolExecutor(threadSize, threadSize, 10, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());
			loader.allowCoreThreadTimeOut(true);
		}
		loader.execute(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					if (bitmap != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								view.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					// A failed load leaves the view unchanged.
				}
			}
		});
	}
}
