package com.syleren;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import android.app.TabActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's tabs, as Android runs them. Robolectric stands in for TabActivity, TabHost and
 * TabSpec with fakes of its own (tabs kept outside the activity's layout, no tab content); the
 * empty shadows here let the real classes run instead. Registered in robolectric.properties.
 */
public class HostTabs {

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/**
	 * The host's part of embedded activities (the tab contents of a TabActivity), as Android runs
	 * them: Robolectric's ActivityThread cannot launch an activity inside another, so each one is
	 * built here with its parent and id set before onCreate, and follows the group's resume, pause,
	 * stop and destroy.
	 */
	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		private Activity parent;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private String currentId;
		private boolean groupResumed;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> current = currentId == null ? null : children.get(currentId);
			ActivityController<? extends Activity> child = children.get(id);
			if (current != null && current != child && groupResumed) {
				current.pause();
			}
			currentId = id;
			if (child == null) {
				child = Robolectric.buildActivity(resolve(intent), intent);
				try {
					Method attach = ActivityController.class.getDeclaredMethod("attach", Bundle.class);
					attach.setAccessible(true);
					attach.invoke(child, (Bundle) null);
					set(child.get(), "mParent", parent);
					set(child.get(), "mEmbeddedID", id);
					Shadows.shadowOf(child.get()).setParent(parent);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				child.create().start().postCreate(null);
				children.put(id, child);
				if (groupResumed) {
					child.resume();
				}
			} else if (current != child && groupResumed) {
				child.resume();
			}
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : children.get(currentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> child = children.get(id);
			return child == null ? null : child.get();
		}

		@Implementation
		protected void dispatchResume() {
			groupResumed = true;
			if (currentId != null) {
				children.get(currentId).resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (groupResumed && currentId != null) {
				children.get(currentId).pause();
			}
			groupResumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
			children.clear();
			currentId = null;
		}

		@SuppressWarnings("unchecked")
		private Class<? extends Activity> resolve(Intent intent) {
			ResolveInfo info = parent.getPackageManager().resolveActivity(intent, 0);
			try {
				return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		private static void set(Activity activity, String name, Object value) throws ReflectiveOperationException {
			Field field = Activity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(activity, value);
		}
	}
}
