/*
 * Drives DownloadService through Files, a subclass whose static fields hold the file map to fetch,
 * the success count reported at the end, and two latches that hold the download at the second
 * file. download fills the map from tile names, resets the count and starts the service. Each test
 * then waits until onFinishDownload sets the count.
 */
package com.zalledor.upmove.service;

import static org.junit.Assert.*;
import static standin.server.TestServer.await;

import android.app.Service;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalledor.upmove.R;
import com.zalledor.upmove.activities.MainAc;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class DownloadServiceTest {
	@Rule public TestServer stand = new TestServer();

	private static final String TILE = "http://e0.oastatic.com/map/Alpstein/15/17412/";
	private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
	private ServiceController<Files> service;

	/** Downloads the files a test names; holds at the second file's first bytes while a test asks. */
	public static class Files extends DownloadService {
		/**
		 * LinkedHashMap keeps the files in the order download adds them, so the second file is the
		 * second name passed.
		 */
		static HashMap<String, String> files = new LinkedHashMap<String, String>();
		static Integer successes;
		static CountDownLatch atSecond, goOn;

		@Override protected int getNotificationIcon() { return R.drawable.logo_upmove; }
		@Override protected int getNotificationFlag() { return 0; }
		@Override protected Class<?> getIntentForLatestInfo() { return MainAc.class; }
		@Override protected HashMap<String, String> getTargetFiles() { return files; }
		@Override protected void onFinishDownload(int _successCount, HashMap<String, String> _failedFiles) { successes = _successCount; }

		@Override
		protected RemoteViews getProgressView(int currentNumFile, int totalNumFiles, int currentReceivedBytes, int totalNumBytes) {
			try {
				// Holds the thread doing the download here. atSecond tells the test the second
				// file has begun, and goOn blocks until the test releases it or 20 seconds pass.
				// Returning null gives no progress view.
				if (currentNumFile == 2 && atSecond != null) {
					atSecond.countDown();
					goOn.await(20, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) { }
			return null;
		}
	}

	private void download(String... names) throws InterruptedException {
		Files.files.clear();
		for (String n : names)
			Files.files.put(TILE + n, new File(dir, n).getPath());
		Files.successes = null;
		service = Robolectric.buildService(Files.class).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		// Cleared so a later test that sets no latches never blocks at the second file.
		Files.atSecond = null;
	}

	@Test
	public void aFailedFileIsNotLeftBehindAndComesWithTheNextRun() throws InterruptedException {
		stand.server.tileStatus = 404;
		download("11360.png");
		await(() -> Files.successes != null);
		assertEquals(0, (int) Files.successes);
		assertFalse(new File(dir, "11360.png").exists());
		// The stop action must return START_NOT_STICKY, which tells Android not to restart the
		// service after it is killed.
		assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(new Intent(DownloadService.I_ACTION_STOP), 0, 2));
		service.destroy();

		stand.server.tileStatus = 200;
		download("11360.png");
		await(() -> Files.successes != null);
		assertEquals(1, (int) Files.successes);
		assertTrue(new File(dir, "11360.png").length() > 0);
	}

	@Test
	public void aSecondStartDuringTheDownloadKeepsTheCount() throws InterruptedException {
		Files.atSecond = new CountDownLatch(1);
		Files.goOn = new CountDownLatch(1);
		download("11361.png", "11362.png");
		assertTrue(Files.atSecond.await(20, TimeUnit.SECONDS));
		// A second start command arrives while the first run is held at file two, and the final
		// count must still be 2.
		service.startCommand(0, 2);
		Files.goOn.countDown();
		await(() -> Files.successes != null);
		assertEquals(2, (int) Files.successes);
	}
}
