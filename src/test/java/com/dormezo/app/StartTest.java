/*
 * Checks that the app runs with BaseApplication as its Application and that the started main
 * screen shows the nearby-cars label.
 */
package com.dormezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dormezo.app.base.BaseApplication;
import com.dormezo.app.ui.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void splashOpensHomeWithNearCars() {
		assertTrue(app instanceof BaseApplication);
		MainActivity main = startApp();
		assertEquals("附近车辆", ((TextView) main.findViewById(R.id.tv_load_course)).getText().toString());
	}
}
