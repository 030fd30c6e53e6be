/*
 * Stand-in for what Android does for the app under Robolectric: Bluetooth on, permissions granted,
 * the activities and services that the app asks for started (and stopped, paused, resumed and
 * finished as the platform would, an embedded screen's finish through its parents), activity
 * results delivered, and the clock run. Intents for the system's own screens are kept in
 * systemIntents.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class AndroidHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Activity, Activity> callers = new HashMap<>();
	private final Map<Activity, Intent> requests = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	public final List<Intent> systemIntents = new ArrayList<>();
	private int startId = 0;

	public AndroidHost() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Starts the app from its launcher activity. */
	public Activity launch() {
		app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		serve();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the clock for that long, serving the app's requests as it goes. */
	public void run(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - t)));
			serve();
		}
		serve();
	}

	/** Lets the app and its background threads work until the condition holds (10 s at most). */
	public void waitFor(BooleanSupplier condition) {
		long until = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > until) {
				throw new AssertionError("timed out");
			}
			sleep(5);
			serve();
		}
	}

	/** Runs what the app has posted and starts, stops and finishes what it asked for. */
	public void serve() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = startActivities() | startServices() | finishActivities();
		}
	}

	/** Stops every running service, as the platform does when the process ends. */
	public void shutdown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean startActivities() {
		boolean any = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; any = true) {
			Activity caller = top();
			IntentForResult forResult = caller == null ? null
					: shadowOf(caller).peekNextStartedActivityForResult();
			if (forResult != null && forResult.intent.filterEquals(intent)) {
				shadowOf(caller).getNextStartedActivityForResult();
			} else {
				forResult = null;
			}
			if (intent.getComponent() == null) {
				systemIntents.add(intent);
				continue;
			}
			if (caller != null && !caller.isFinishing()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					activityClass(intent), intent).setup();
			stack.add(controller);
			if (forResult != null) {
				callers.put(controller.get(), caller);
				requests.put(controller.get(), intent);
			}
		}
		return any;
	}

	private boolean finishActivities() {
		boolean any = false;
		for (ActivityController<? extends Activity> controller : stack) {
			if (controller.get() instanceof ActivityGroup) {
				HostShadows.LocalActivityManagerShadow.handOnFinished((ActivityGroup) controller.get());
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			any = true;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (wasTop) {
				controller.pause();
			}
			controller.stop().destroy();
			Activity caller = callers.remove(activity);
			if (caller != null && !caller.isFinishing()) {
				shadowOf(caller).receiveResult(requests.remove(activity),
						shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
			}
			if (wasTop && top() != null && !top().isFinishing()) {
				stack.get(stack.size() - 1).start().resume();
			}
		}
		return any;
	}

	private boolean startServices() {
		boolean any = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass(name), intent).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; any = true) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		return any;
	}

	/** The texts a person sees on that view: shown text views and web pages, one a line. */
	public static String describe(View view) {
		StringBuilder text = new StringBuilder();
		describe(view, text);
		return text.toString();
	}

	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("  [").append(((TextView) view).getText()).append("]\n");
		} else if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			text.append("  page ").append(url).append(":\n  ").append(pageText(view, url)).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The words of a page from the app's assets, without its markup. */
	private static String pageText(View view, String url) {
		String asset = url.substring("file:///android_asset/".length());
		try (Scanner page = new Scanner(view.getContext().getAssets().open(asset), "UTF-8")) {
			return page.useDelimiter("\\A").next().replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		} catch (IOException e) {
			return "(cannot be read: " + e.getMessage() + ")";
		}
	}

	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Class<? extends Service> serviceClass(String name) {
		try {
			return Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
