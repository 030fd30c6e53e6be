/*
 * Stand-in for the part of the Android host that Robolectric lacks: pass-through shadows of
 * TabActivity, TabHost and TabHost.TabSpec, so that the real tab code runs, and a
 * LocalActivityManager that starts embedded activities the way the platform does: each under its
 * id, with the manager's parent as its parent, the newly shown one resumed and the one it covers
 * paused, and each that finishes handed to its parent's finishFromChild, as Activity.finish does on
 * a device. Listed in src/test/resources/robolectric.properties.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public class HostShadows {

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		@RealObject
		private LocalActivityManager realManager;
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private final Set<String> resumed = new HashSet<>();
		private String currentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			if (currentId != null && !currentId.equals(id)) {
				pause(currentId);
			}
			ActivityController<? extends Activity> controller = started.get(id);
			if (controller == null) {
				controller = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				shadowOf(controller.get()).setParent(ReflectionHelpers.getField(realManager, "mParent"));
				// Not made visible: the host adds the decor view to its own content.
				controller.create().start().postCreate(null);
				started.put(id, controller);
			}
			currentId = id;
			resume(id);
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : getActivity(currentId);
		}

		@Implementation
		protected void dispatchResume() {
			if (currentId != null) {
				resume(currentId);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (currentId != null) {
				pause(currentId);
			}
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			if (started.containsKey(id)) {
				pause(id);
				started.remove(id).stop().destroy();
			}
			if (id.equals(currentId)) {
				currentId = null;
			}
			return null;
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (String id : started.keySet().toArray(new String[0])) {
				destroyActivity(id, finishing);
			}
		}

		/**
		 * Robolectric's finish() only marks an activity finishing: hands each embedded activity
		 * that finished, deepest first, to its parent's finishFromChild, as the platform does.
		 */
		public static void handOnFinished(ActivityGroup group) {
			LocalActivityManagerShadow manager = Shadow.extract(group.getLocalActivityManager());
			for (ActivityController<? extends Activity> controller : manager.started.values()) {
				Activity activity = controller.get();
				if (activity instanceof ActivityGroup) {
					handOnFinished((ActivityGroup) activity);
				}
				if (activity.isFinishing() && !group.isFinishing()) {
					group.finishFromChild(activity);
				}
			}
		}

		private void resume(String id) {
			if (resumed.add(id)) {
				started.get(id).resume();
			}
		}

		private void pause(String id) {
			if (resumed.remove(id)) {
				started.get(id).pause();
			}
		}
	}
}
