package com.dormezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.dormezo.app.ui.MainActivity;
import com.dormezo.app.ui.SplashActivity;
import com.dormezo.app.utils.SPF;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;
	protected Context app;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(new File("stubs/server/data.json"), 0);
		app = RuntimeEnvironment.getApplication();
		SPF.setServerUrl(server.url());
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
				location(39.915, 116.404));
	}

	/** The requests still queued finish first, so that none answers into the next test. */
	@After
	public void stopServer() {
		waitForRequests();
		server.stop();
	}

	protected static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	protected void login() {
		SPF.setUserId("U1001");
		SPF.setUserPhone("13800138000");
	}

	/** Runs the main looper until the condition holds; the app's requests finish on other threads. */
	protected static void waitUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the requests queued so far have answered. */
	protected static void waitForRequests() {
		CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		waitUntil("the queued requests", () -> queued.getCount() == 0);
	}

	protected static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The next activity that the given one started, which must be of the given class. */
	protected static Intent started(Activity from, Class<?> cls) {
		Intent it = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), it);
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return it;
	}

	/** The next activity that the given one started for a result, once started: its class and request code checked. */
	protected static IntentForResult startedForResult(Activity a, Class<?> cls, int code) {
		waitUntil(cls.getSimpleName(), () -> {
			IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
			return r != null && r.intent.getComponent().getClassName().equals(cls.getName());
		});
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		return r;
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent it) {
		ActivityController<T> c = Robolectric.buildActivity(cls, it);
		return c.setup().get();
	}

	/** From the launcher: the splash, its 3 seconds, then the home screen with its first requests answered. */
	protected MainActivity startApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		MainActivity main = open(MainActivity.class, started(splash, MainActivity.class));
		waitUntil("near cars", () -> toast() != null && toast().startsWith("共找到"));
		waitForRequests();
		return main;
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		ShadowLooper.idleMainLooper();
	}
}
