/*
 * Scans codes from the camera preview: onResume opens the camera and onPause releases it, and each
 * preview frame goes to a ZXing reader. The first frame that decodes finishes the activity with
 * result code 1 and the text stored under "result". Frames with no code are dropped.
 */
package com.dormezo.app.codescan;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.dormezo.app.R;
import com.dormezo.app.base.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫码：识别到内容后以 resultCode 1 返回 "result"
 */
public class CodeScanActivity extends BaseActivity implements Camera.PreviewCallback {
	private Camera camera;
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_capture, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			toast("无法打开相机");
			// If the camera cannot be opened or attached, the screen closes rather than showing a
			// blank preview.
			finish();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// Clearing the callback before release stops frames from arriving for a camera that is
			// already released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		try {
			// The luminance source covers the whole frame, starting at 0,0 at full preview width
			// and height, unmirrored.
			String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			setResult(1, new Intent().putExtra("result", text));
			finish();
		} catch (NotFoundException e) {
		}
	}
}
