/*
 * Robolectric tests that drive the app through AndroidHost from its launch. They cover the splash
 * timing, the EULA acceptance stored in preferences, the five tabs and their ISimpleActivityStack
 * hosts, the home buttons, the page URLs per locale, JSON parsing, location updates, and pushing a
 * screen onto a tab. Each test gets a fresh host from AppTestBase. Most reach the tabs through
 * startTabs, which stores the EULA as already accepted.
 */
package com.soldanix.tranzitbluhf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.util.ParseJSON;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Jobs 1 to 4 and 16 to 22 of the app: start, EULA, tabs, home, the pages and public calls. */
public class AppJobsTest extends AppTestBase {

	/**
	 * Reads the URL last loaded into the activity's webviewId view.
	 */
	private static String page(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webviewId)).getLastLoadedUrl();
	}

	@Test
	public void splashShowsTheVersionThenTheEulaAfterTwoSeconds() {
		Activity splash = host.launch();
		assertEquals("Version 1.0", text(splash, R.id.versionId));
		// 1900 ms stays under the 2000 ms splash delay, so the splash is still on top; the next
		// 100 ms reaches the delay.
		host.run(1900);
		assertTrue(host.top() instanceof SplashScreenActivity);
		host.run(100);
		assertTrue(host.top() instanceof EulaScreenActivity);
	}

	@Test
	public void acceptingTheEulaOpensTheTabsAndIsNotAskedAgain() {
		Activity splash = host.launch();
		host.run(2000);
		Activity eula = host.top();
		assertEquals("file:///android_asset/legalDisclaimer.html", page(eula));
		click(eula, R.id.acceptId);
		assertTrue(eula.isDestroyed());
		// RESULT_OK reached the splash screen, which ends on it.
		assertTrue(splash.isDestroyed());
		assertTrue(host.top() instanceof MainTabActivity);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(eula).getBoolean("accept", false));

		// On the second launch the stored accept skips the EULA: the splash opens the tabs itself
		// and finishes.
		Activity again = host.launch();
		host.run(2000);
		assertTrue(host.top() instanceof MainTabActivity);
		assertTrue(again.isDestroyed());
	}

	@Test
	public void eachTabShowsItsScreenAndCloseAppEndsThem() {
		MainTabActivity main = startTabs();
		TabWidget tabs = main.getTabWidget();
		assertEquals(5, tabs.getTabCount());
		Class<?>[] screens = {NavigationScreenActivity.class, ScanScreenActivity.class,
				UserGuideScreenActivity.class, LearnMoreScreenActivity.class, InfoActivity.class};
		// Running from 4 down to 0 makes each goToTargetTab a change from the tab before it, and
		// ends on tab 0, so home is the navigation screen.
		for (int i = 4; i >= 0; i--) {
			assertNotNull(((ImageView) tabs.getChildTabViewAt(i).findViewById(R.id.tabImg)).getDrawable());
			main.goToTargetTab(i);
			host.serve();
			assertEquals(i, main.getTabIndexNo());
			assertEquals(screens[i], screen().getClass());
			// Each screen is hosted by its tab's stack activity through that stack's
			// LocalActivityManager.
			assertTrue(screen().getParent() instanceof ISimpleActivityStack);
		}
		Activity home = screen();
		main.closeApp();
		host.serve();
		assertTrue(main.isDestroyed());
		assertTrue(home.isDestroyed());
		// closeApp starts a HOME intent, which the host records in systemIntents.
		assertTrue(host.systemIntents.get(0).hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void homeButtonsOpenBluetoothSettingsAndTheOtherTabs() {
		MainTabActivity main = startTabs();
		Activity home = screen();
		click(home, R.id.devicesImageId);
		assertEquals("android.settings.BLUETOOTH_SETTINGS", host.systemIntents.get(0).getAction());
		int[] buttons = {R.id.settingsImageId, R.id.userguideImageId, R.id.learnmoreImageId};
		// The settings, user guide and learn more buttons open tabs 1, 2 and 3 in that order,
		// hence i + 1.
		for (int i = 0; i < 3; i++) {
			click(home, buttons[i]);
			assertEquals(i + 1, main.getTabIndexNo());
		}
	}

	@Test
	public void homeAsksToEnableBluetoothAndLeavesWhenRefused() {
		// Bluetooth is off before the tabs start, so creating the home screen sends the enable
		// request as the first system intent.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startTabs();
		Activity home = screen();
		Intent request = host.systemIntents.get(0);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Stands for the user refusing the request.
		shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
		host.serve();
		assertEquals(string(R.string.bt_not_enabled_leaving), toast());
		assertTrue(home.isFinishing());
		// The tabs end, and with them the app: the splash ended when it opened them.
		assertTrue(MainTabActivity.main.isDestroyed());
		assertNull(host.top());
	}

	@Test
	public void userGuideLearnMoreAndAboutTabsShowTheirPages() {
		MainTabActivity main = startTabs();
		main.goToTargetTab(2);
		host.serve();
		assertTrue(shown(screen(), R.id.pdfView));
		assertFalse(shown(screen(), R.id.webviewId));

		main.goToTargetTab(3);
		host.serve();
		// The learn more screen's content is a single TextView at child 0.
		ViewGroup content = (ViewGroup) screen().findViewById(android.R.id.content);
		assertEquals(string(R.string.learnmore_text), ((TextView) content.getChildAt(0)).getText().toString());

		main.goToTargetTab(4);
		host.serve();
		assertEquals("Version 1.0 (build 1)", text(screen(), R.id.verId));
		assertEquals("file:///android_asset/legalDisclaimer.html", page(screen()));
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void frenchLocaleShowsTheFrenchPages() {
		host.launch();
		host.run(2000);
		assertEquals("file:///android_asset/CLUF ISFM2201.htm", page(host.top()));
		click(host.top(), R.id.acceptId);
		MainTabActivity.main.goToTargetTab(2);
		host.serve();
		assertEquals(UserGuideScreenActivity.webUrl_fr, page(screen()));
		assertFalse(shown(screen(), R.id.pdfView));
		MainTabActivity.main.goToTargetTab(4);
		host.serve();
		assertEquals("file:///android_asset/CLUF ISFM2201.htm", page(screen()));
	}

	@Test
	public void webPageOpensATappedLinkInANewScreen() {
		Activity web = Robolectric.buildActivity(LoadWebViewActivity.class).setup().get();
		assertEquals("file:///android_asset/index.html", page(web));
		WebView view = web.findViewById(R.id.webviewId);
		String link = "file:///android_asset/tips.html";
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
		Intent next = shadowOf(web).getNextStartedActivity();
		assertEquals(LoadWebViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, page(Robolectric.buildActivity(LoadWebViewActivity.class, next).setup().get()));
		// webUrl is static, so it is put back for the tests that run later.
		LoadWebViewActivity.webUrl = "file:///android_asset/index.html";
	}

	@Test
	public void jsonIsReadIntoOrderedNestedMaps() throws JSONException {
		ParseJSON parser = new ParseJSON();
		parser.parseJSON(new JSONObject(
				"{\"cars\":{\"2015\":{\"zeta\":{\"b\":2,\"a\":\"x\"}},\"2014\":{\"eta\":{\"c\":\"3\"}}}}"));
		// The output keys stay in input order ("2015" before "2014"), so the maps keep insertion
		// order.
		assertEquals("{2015={zeta={b=2, a=x}}, 2014={eta={c=3}}}", parser.getJsonFullData().toString());
		// An entry that is not an object stops the parse; the entries before it stay.
		parser.parseAdcJSON(new JSONObject(
				"{\"ADCValues\":{\"car1\":{\"skp\":{\"up\":512}},\"car2\":{\"skm\":5},\"car3\":{}}}"));
		// car2's skm is a number, not an object, so parsing stops there and car3 is never reached.
		assertEquals("{car1={skp={up=512}}}", parser.getAdcFullData().toString());

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();
		// readJSON returns the asset text with its newlines removed, and "" for a missing asset.
		assertEquals("<html><body><h2>FM transmitter</h2>", splash.readJSON("index.html").substring(0, 35));
		assertFalse(splash.readJSON("index.html").contains("\n"));
		assertEquals("", splash.readJSON("missing.json"));
	}

	@Test
	public void locationUpdatesSetTheFixAndGpsOffAsksToEnableIt() {
		startTabs();
		NavigationScreenActivity home = (NavigationScreenActivity) screen();
		LocationManager manager = (LocationManager) home.getSystemService(Activity.LOCATION_SERVICE);
		// With GPS off and network on, setProviders shows the gps dialog.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		home.setProviders();
		assertEquals(string(R.string.gps), dialogMessage());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setSpeed(12.5f);
		shadowOf(manager).simulateLocation(fix);
		host.serve();
		assertEquals(48.85, home.latitude, 0);
		assertEquals(2.35, home.longitude, 0);
		// Speed goes to a static field of BaseActivity, not to the screen.
		assertEquals(12.5f, BaseActivity.speed, 0);

		// After removal, a further fix is ignored, so the latitude stays 48.85.
		home.removeLocationUpdates();
		fix.setLatitude(10);
		shadowOf(manager).simulateLocation(fix);
		host.serve();
		assertEquals(48.85, home.latitude, 0);
	}

	@Test
	public void replaceContentViewPushesAScreenOntoTheTabAndBackReturns() {
		startTabs();
		NavigationScreenActivity home = (NavigationScreenActivity) screen();
		// replaceContentView pushes onto the tab's stack; onBackPressed on the stack removes that
		// screen and shows home again.
		home.replaceContentView(home, new Intent(home, LearnMoreScreenActivity.class));
		host.serve();
		assertTrue(screen() instanceof LearnMoreScreenActivity);
		home.getParent().onBackPressed();
		assertEquals(home, screen());
	}
}
