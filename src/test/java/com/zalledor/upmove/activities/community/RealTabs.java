/*
 * Shadows that let the framework's own TabHost, TabActivity and ActivityGroup code run, while Lam
 * takes the place of LocalActivityManager. The TabHost calls startActivity with a tab's id and
 * intent on each tab switch. Lam builds that activity once, keeps its controller by id, and reuses
 * it later. dispatchResume and dispatchPause arrive with the tab activity's lifecycle and are
 * passed on only to the current child. Two flags track whether the host is resumed and whether the
 * current child is, so no child is resumed or paused twice.
 */
package com.zalledor.upmove.activities.community;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tabs that start their activities as on a device. Robolectric's own shadows of TabHost, TabSpec, TabActivity and
 * ActivityGroup only record tabs; the empty ones here let the framework's code run, and Lam starts a tab's activity
 * (a child of the tab activity, as getParent() tells) and resumes and pauses it with the tab activity, as
 * LocalActivityManager does. Use with {@code @Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class,
 * RealTabs.Tabs.class, RealTabs.Group.class, RealTabs.Lam.class})}.
 */
public final class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup { }

	@Implements(TabHost.TabSpec.class)
	public static class Spec { }

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity { }

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity { }

	@Implements(LocalActivityManager.class)
	public static class Lam {
		@RealObject LocalActivityManager real;
		/**
		 * Controllers keyed by tab id. A revisited tab gets its existing activity back rather than
		 * a new one.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private ActivityController<? extends Activity> current;
		/**
		 * resumed follows the host activity. currentResumed tells whether current has actually
		 * been resumed.
		 */
		private boolean resumed, currentResumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> c = started.get(id);
			// When switching away from a resumed child, it is paused before the next one shows.
			if (c != current && currentResumed)
				current.pause();
			if (c == null) {
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				// The parent is read from the real manager's mParent field, so getParent() in the
				// child returns the tab activity.
				shadowOf(c.get()).setParent((Activity) ReflectionHelpers.getField(real, "mParent"));
				// The child is created, started and post-created, but not resumed. Resuming waits
				// for the host to be resumed.
				c.create().start().postCreate(null);
				started.put(id, c);
			}
			if (c != current)
				currentResumed = false;
			current = c;
			// When the host is already resumed, the new current child is resumed at once. On a
			// first setup, the host's own dispatchResume does it later.
			if (resumed)
				dispatchResume();
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() { return current == null ? null : current.get(); }

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			// A child that is already resumed is skipped, so repeated calls do not resume it
			// twice.
			if (current != null && !currentResumed)
				current.resume().postResume();
			currentResumed = current != null;
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			// The host is marked paused even when there is no current child, so a later
			// startActivity does not resume one.
			resumed = false;
			if (currentResumed)
				current.pause();
			currentResumed = false;
		}
	}

	private RealTabs() { }
}
