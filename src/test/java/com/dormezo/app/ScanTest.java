/*
 * Tests the QR scanning flow that starts from the main screen's scan menu item. The scanner is
 * opened with the intent the main screen started for a result, is fed a synthetic camera frame,
 * and its answer is handed back to the main screen. openScanner logs in and sets the shared main
 * and scanIntent fields. feed pushes a frame through the Robolectric camera shadow. scan chains
 * the two, checks the scanner's result and returns the intent of the screen that follows.
 */
package com.dormezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.dormezo.app.codescan.CodeScanActivity;
import com.dormezo.app.entity.Poi;
import com.dormezo.app.ui.LoginActivity;
import com.dormezo.app.ui.MainActivity;
import com.dormezo.app.ui.MyBookingCarActivity;
import com.dormezo.app.ui.MyChargingPointActivity;
import com.dormezo.app.utils.SPF;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

public class ScanTest extends AppTestBase {
	/**
	 * Both fields are set by openScanner, so each test calls it, directly or through scan, before
	 * using them. scanIntent is the very intent the main screen launched, which receiveResult
	 * needs in order to route the answer.
	 */
	private MainActivity main;
	private Intent scanIntent;

	private CodeScanActivity openScanner() {
		login();
		main = startApp();
		click(main, R.id.menu_scan_car);
		scanIntent = started(main, CodeScanActivity.class);
		assertEquals(1638, shadowOf(main).getNextStartedActivityForResult().requestCode);
		return open(CodeScanActivity.class, scanIntent);
	}

	/** An NV21 preview frame at the camera's preview size showing the text as a QR code (null: blank). */
	private static void feed(CodeScanActivity scan, String text) throws Exception {
		// The scanner keeps its Camera in a private field named camera, read here by reflection to
		// reach the Robolectric shadow, so renaming that field breaks every test in this class.
		Field f = CodeScanActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height, side = Math.min(w, h);
		// NV21 holds w*h luma bytes followed by w*h/2 interleaved chroma bytes. For example,
		// 640x480 gives 307200 + 153600 = 460800. Chroma 128 carries no colour and luma 255 is
		// white, so the frame starts blank white.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		Arrays.fill(nv21, 0, w * h, (byte) 255);
		if (text != null) {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			// Dark modules become luma 0 in a square centred across the width. For 640x480, side
			// is 480 and each row is shifted by (640 - 480) / 2 = 80.
			for (int y = 0; y < side; y++)
				for (int x = 0; x < side; x++)
					if (m.get(x, y))
						nv21[y * w + x + (w - side) / 2] = 0;
		}
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	private Intent scan(String text, Class<?> next) throws Exception {
		CodeScanActivity scan = openScanner();
		feed(scan, text);
		// A decoded frame must finish the scanner at once, with result code 1 and the scanned text
		// in the "result" extra.
		assertTrue(scan.isFinishing());
		assertEquals(1, shadowOf(scan).getResultCode());
		Intent data = shadowOf(scan).getResultIntent();
		assertEquals(text, data.getStringExtra("result"));
		// Robolectric does not hand the result back by itself, so the test delivers it to the main
		// screen. The next screen may start only after further work, hence the wait.
		shadowOf(main).receiveResult(scanIntent, 1, data);
		waitUntil("next screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		return started(main, next);
	}

	@Test
	public void chargingPointCodeOpensItsScreen() throws Exception {
		Intent it = scan("P2001", MyChargingPointActivity.class);
		assertEquals("P2001", ((Poi) it.getSerializableExtra("poi")).getId());
	}

	@Test
	public void vehicleCodeBooksTheCar() throws Exception {
		scan("V1002", MyBookingCarActivity.class);
		assertEquals("预约成功", toast());
	}

	@Test
	public void vehicleCodeScannedLoggedOutIsBookedAfterLogin() throws Exception {
		CodeScanActivity scan = openScanner();
		// Logging out after the scanner opens is expected to make the main screen answer V1002
		// with a re-login toast and a LoginActivity start instead of a booking.
		SPF.logout();
		feed(scan, "V1002");
		shadowOf(main).receiveResult(scanIntent, 1, shadowOf(scan).getResultIntent());
		waitForToast("您的账号已在其他终端登陆，请重新登陆");
		Intent login = started(main, LoginActivity.class);
		login();
		// The login intent is answered with result code 834 and no data. The booking is then
		// expected to go through without scanning again.
		shadowOf(main).receiveResult(login, 834, null);
		waitForToast("预约成功");
		started(main, MyBookingCarActivity.class);
	}

	@Test
	public void frameWithoutCodeOrCancelledScanGivesNoResult() throws Exception {
		CodeScanActivity scan = openScanner();
		// A frame without a code must leave the scanner open with no result. The cancel is then
		// delivered by hand.
		feed(scan, null);
		assertFalse(scan.isFinishing());
		assertNull(shadowOf(scan).getResultIntent());
		shadowOf(main).receiveResult(scanIntent, Activity.RESULT_CANCELED, null);
		assertEquals("扫码未能识别", toast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
