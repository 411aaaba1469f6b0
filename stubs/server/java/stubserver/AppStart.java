package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.dormezo.app.R;
import com.dormezo.app.ui.MainActivity;
import com.dormezo.app.ui.SplashActivity;
import com.dormezo.app.utils.SPF;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: runs the server stand-in with stubs/server/data.json and the app's launcher
 * activity under Robolectric, its host here, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data.json"), 0);
		try {
			SPF.setServerUrl(server.url());
			SuggestionSearch.setPlacesFile("stubs/server/data.json");
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(39.915);
			here.setLongitude(116.404);
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
					.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			System.out.println("启动: " + splash.getClass().getSimpleName() + ", 服务器 " + server.url());
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			Intent next = shadowOf(splash).getNextStartedActivity();
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			java.util.List<String> toasts = new java.util.ArrayList<>();
			for (int i = 0; i < 400 && (toasts.isEmpty() || i < 100); i++) {
				ShadowLooper.idleMainLooper();
				if (ShadowToast.shownToastCount() > toasts.size())
					toasts.add(ShadowToast.getTextOfLatestToast());
				Thread.sleep(10);
			}
			MapView map = (MapView) main.findViewById(R.id.bmapView);
			System.out.println("页面: " + main.getClass().getSimpleName());
			System.out.println("标题: " + ((TextView) main.findViewById(R.id.tv_load_course)).getText());
			System.out.println("地址: " + ((TextView) main.findViewById(R.id.current_address)).getText());
			System.out.println("地图标记: " + (map.getChildCount() - 2));
			for (String t : toasts)
				System.out.println("提示: " + t);
		} finally {
			server.stop();
		}
	}
}
