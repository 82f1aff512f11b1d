/*
 * Checks that a tile download paused by broadcast before it runs still ends when a stop broadcast
 * follows. The task is built for zoom level 15 over a small bounding box, paused, executed and
 * then stopped. The test waits for the cancellation toast and expects the server to have served no
 * tiles.
 */
package com.zalledor.upmove.asynctask;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.server.TestServer.await;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalledor.upmove.tilesources.AlpsteinTileSource;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class DownloadTilesTaskTest {
	@Rule public TestServer stand = new TestServer();

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void aPausedDownloadEndsWhenItIsStopped() throws InterruptedException {
		DownloadTilesTask task = new DownloadTilesTask(app, new Vector<Integer>(Arrays.asList(15)),
				new BoundingBoxE6(47.3, 11.5, 47.2, 11.4), new AlpsteinTileSource(256));
		app.sendBroadcast(new Intent(DownloadTilesTask.I_ACTION_PAUSE_RESUME));
		// Runs the main looper so the pause broadcast is delivered before execute is called.
		shadowOf(Looper.getMainLooper()).idle();
		task.execute();
		app.sendBroadcast(new Intent(DownloadTilesTask.I_ACTION_STOP));
		await(() -> "Der Kartendownload wurde abgebrochen.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(stand.server.tiles.isEmpty());
	}
}
