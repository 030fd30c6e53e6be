/*
 * The app's start here: runs it from SplashScreenActivity under Robolectric, with the FM module
 * stand-in paired, and prints what each screen shows as a person goes through it. Run by the
 * README's start command (mvn -B -q test -Dtest=AppStart).
 */
package stubs.host;

import android.app.Activity;
import android.widget.TabHost;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.activity.MainTabActivity;
import com.soldanix.tranzitbluhf.activity.NavigationScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private final AndroidHost host = new AndroidHost();

	@After
	public void tearDown() throws InterruptedException {
		host.shutdown();
		FmModule.unpairAll();
	}

	@Test
	public void start() {
		FmModule.pair("00:1A:7D:DA:71:13", "FM Module");
		show("Splash", host.launch());
		host.run(2000);
		show("EULA", host.top());
		System.out.println("(Accept tapped)");
		host.top().findViewById(R.id.acceptId).performClick();
		host.serve();
		TabHost tabs = MainTabActivity.main.getTabHost();
		show("Home tab", tabs.getCurrentView());
		System.out.println("(Settings tapped)");
		NavigationScreenActivity.navActivity.findViewById(R.id.settingsImageId).performClick();
		host.serve();
		host.waitFor(() -> NavigationScreenActivity.SERIAL_NO != null);
		host.run(500);
		show("Settings tab, module connected", tabs.getCurrentView());
		System.out.println("(Home tab, then Log tapped)");
		MainTabActivity.main.goToTargetTab(0);
		NavigationScreenActivity.navActivity.findViewById(R.id.seeLogButtonId).performClick();
		host.serve();
		show("Stats log", host.top());
	}

	private static void show(String screen, Activity activity) {
		show(screen, activity.getWindow().getDecorView());
	}

	private static void show(String screen, android.view.View view) {
		System.out.println("== " + screen + " ==");
		System.out.print(AndroidHost.describe(view));
	}
}
