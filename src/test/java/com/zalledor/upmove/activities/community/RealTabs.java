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
 * (a child of the tab activity, as getParent() tells) and moves it through its states with the tab activity's, as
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
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private ActivityController<? extends Activity> current;
		private boolean resumed, currentResumed, currentStopped;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> c = started.get(id);
			if (c != current && currentResumed) {
				current.pause();
				currentResumed = false;
			}
			if (c == null) {
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				c.create().start().postCreate(null);
				started.put(id, c);
			}
			if (c != current)
				currentResumed = currentStopped = false;
			current = c;
			if (resumed && !currentResumed)
				resumeCurrent();
			return c.get().getWindow();
		}

		private void resumeCurrent() {
			if (currentStopped)
				current.restart();
			currentStopped = false;
			current.resume().postResume();
			currentResumed = true;
		}

		@Implementation
		protected Activity getCurrentActivity() { return current == null ? null : current.get(); }

		@Implementation
		protected Activity getActivity(String id) { return started.containsKey(id) ? started.get(id).get() : null; }

		@Implementation
		protected void dispatchCreate(android.os.Bundle state) { }

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null && !currentResumed)
				resumeCurrent();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null && currentResumed)
				current.pause();
			currentResumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			if (current != null && !currentStopped)
				current.stop();
			currentStopped = current != null;
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> c : started.values())
				c.destroy();
			started.clear();
			current = null;
		}

		@Implementation
		protected android.os.Bundle saveInstanceState() { return null; }
	}

	private RealTabs() { }
}
