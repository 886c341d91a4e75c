package com.syleren;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part: Android's own tab host, tab specs and tab activity run, so that a tab shows the
 * activity of its intent as on a device. Robolectric's default shadows of these classes keep the
 * tabs in a list, show nothing and have no current tab; these shadows, named in
 * robolectric.properties, replace them. The activity manager of a tab activity starts each tab's
 * activity as Android would (once per tab, as a child of the tab activity) and passes the
 * parent's pause, resume and destroy on to the child shown. Activities finish and show managed
 * dialogs as Android's do, and a tab screen knows which of its tabs started an activity for a
 * result (Android hands the result to that tab; Robolectric keeps no record of it).
 */
public class RealTabs {
	/**
	 * A tab's screen that finishes asks its tab screen to finish, as Android's activities do; and
	 * a managed dialog is created (its views in place) before the screen prepares it, each time
	 * it is shown.
	 */
	@Implements(Activity.class)
	public static class Screen extends ShadowActivity {
		@RealObject
		Activity real;
		/** Intents that a tab of this screen started for a result, and that tab. */
		private final Map<Intent, Activity> askingChildren = new IdentityHashMap<>();

		@Implementation
		protected void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
			if (requestCode >= 0) {
				askingChildren.put(intent, child);
			}
			reflector(ActivityDirect.class, real).startActivityFromChild(child, intent, requestCode, options);
		}

		/** The activity that gets the result of {@code intent}, which this screen started: the tab that asked, or this screen. */
		public Activity asker(Intent intent) {
			Activity child = askingChildren.remove(intent);
			return child != null ? child : real;
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				dialog = ReflectionHelpers.callInstanceMethod(Activity.class, real, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				if (dialog == null) {
					return false;
				}
				ReflectionHelpers.callInstanceMethod(dialog, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
				dialogs.put(id, dialog);
			}
			ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			ReflectionHelpers.setField(this, "lastShownDialogId", id);
			dialog.show();
			return true;
		}

		@Implementation
		@Override
		protected void finish() {
			if (real.getParent() != null) {
				real.getParent().finishFromChild(real);
			} else {
				super.finish();
			}
		}
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options);
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Screen {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Screen {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		@RealObject
		LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			ActivityController<? extends Activity> child = children.get(id);
			if (current != null && current != child) {
				current.pause();
			}
			if (child == null) {
				String name = parent.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
				child = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
				children.put(id, child);
				Shadows.shadowOf(child.get()).setParent(parent);
				child.create();
				ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
				child.start().postCreate(null).resume();
			} else if (child != current) {
				child.resume();
			}
			current = child;
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null) {
				current.restart().resume();
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null) {
				current.pause();
			}
		}

		@Implementation
		protected void dispatchStop() {
			if (current != null) {
				current.stop();
			}
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values()) {
				child.destroy();
			}
			children.clear();
			current = null;
		}
	}
}
