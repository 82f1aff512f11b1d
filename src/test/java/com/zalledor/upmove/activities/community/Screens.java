/*
 * Shared steps for the community tests. They log in a seeded user through the API gateway, build
 * the hub, tap tabs and list rows, and take the intent of the screen a tap opened. Rows are
 * compared as strings made from the visible texts of each row view. next consumes one recorded
 * start at a time, so tests must call it in the order the screens were opened.
 */
package com.zalledor.upmove.activities.community;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What a user does on the community screens: log in, open the hub and its tabs, follow taps, read rows. */
final class Screens {
	/**
	 * The two users seeded on the test server.
	 */
	static final String BERGFEX = "bergfex@upmove.example", GIPFEL = "gipfel@upmove.example";

	/** Logs in as a seeded user (password = name before the @). */
	static void login(String email) {
		assertTrue(UpmoveApiGateway.getInstance().changeUserLogin(RuntimeEnvironment.getApplication(), email, email.substring(0, email.indexOf('@'))));
	}

	/** The community hub, as the bottom menu's Community button opens it. */
	static ActivityController<CommunityAc> hub() {
		return Robolectric.buildActivity(CommunityAc.class).setup();
	}

	/** Taps the tab at index and gives its activity. */
	static Activity tab(TabHost host, int index) {
		host.getTabWidget().getChildTabViewAt(index).performClick();
		// The TabHost's context is the hub or folder activity, an ActivityGroup whose current
		// activity is the tab just shown.
		return ((android.app.ActivityGroup) host.getContext()).getCurrentActivity();
	}

	/** The screen the last tap opened: checks its class and starts it with the intent it was given. */
	static <T extends Activity> ActivityController<T> next(Class<T> type) {
		// Takes, and so removes, the next intent recorded for the application, so starts made by
		// tab children are seen too.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen opened", i);
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup();
	}

	/** Taps the first row that shows text. */
	static void tapRow(ListView list, String text) {
		// Finds the first row containing the text and fails with all row texts listed when none
		// does.
		int row = rows(list).indexOf(rows(list).stream().filter(r -> r.contains(text)).findFirst().orElseThrow(() -> new AssertionError(text + " not in " + rows(list))));
		// The click gets a freshly inflated row view, with the row number used as both position
		// and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Each row's texts, joined by " | ". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		return rows;
	}

	/** The non-empty texts a view shows, in layout order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// Hidden or gone views return nothing, and their children are skipped along with them.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Screens() { }
}
