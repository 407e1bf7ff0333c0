package com.cn.selnerix;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans a barcode or QR code with the phone camera. Each preview frame (NV21, whose first
 * width*height bytes are the luminance) is decoded with zxing; the first code read goes back to
 * the caller as RESULT_OK with the String extra "codedContent". Back returns RESULT_CANCELED with
 * no data. The camera is released when the screen is paused.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private boolean done = false;
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		TextView title = (TextView) findViewById(R.id.pub_header_title);
		title.setText("扫一扫");
		ImageView back_bt = (ImageView) findViewById(R.id.title_back);
		back_bt.setVisibility(View.VISIBLE);
		back_bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Frames are asked for as soon as the camera is open; the preview starts once the
		// surface exists.
		try {
			camera = Camera.open();
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			if (hasSurface) {
				startPreview();
			}
		} catch (Exception e) {
			showToastInHandler("无法打开相机");
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			showToastInHandler("无法打开相机");
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (done) {
			return;
		}
		Camera.Size size = cam.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		// The sensor lies sideways in this portrait screen, so a barcode held level on the screen
		// stands upright in the frame: the frame is read as it comes, then turned a quarter.
		String code = decode(data, w, h);
		if (code == null) {
			byte[] turned = new byte[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					turned[x * h + h - 1 - y] = data[y * w + x];
				}
			}
			code = decode(turned, h, w);
		}
		if (code != null) {
			done = true;
			Intent intent = new Intent();
			intent.putExtra("codedContent", code);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/** The text of the code in the luminance plane, or null when none is read. */
	private String decode(byte[] yuv, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}
}
