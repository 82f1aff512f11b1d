/*
 * Runs LoadConfigurationTask against the TestServer and checks what the UpmoveApiGateway singleton
 * holds afterwards: the cached categories and road types with their titles, colours and dotted
 * flags, the altitude parameter sets, and which altitude set is in use. With automatic choice on,
 * the set matching the device model is picked and its id is stored. When the preferences mark the
 * choice as manual, the stored id is kept instead.
 */
package com.zalledor.upmove.asynctask;

import static org.junit.Assert.*;
import static standin.server.TestServer.await;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.zalledor.upmove.AltitudeConfig;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class LoadConfigurationTaskTest {
	@Rule public TestServer stand = new TestServer();

	private final Context app = RuntimeEnvironment.getApplication();
	private final UpmoveApiGateway gw = UpmoveApiGateway.getInstance();

	private void load() throws InterruptedException {
		LoadConfigurationTask task = new LoadConfigurationTask(app, true);
		task.execute();
		// Blocks until the task reports FINISHED, because execute returns at once and the
		// assertions read what the task wrote.
		await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void fillsCachesAndPicksTheDevicesAltitudeSettings() throws InterruptedException {
		load();
		assertEquals("[MTB, Skitour]", gw.getCachedCategories(app).toString());
		assertEquals(4, gw.getCachedCategoryRoadTypes(app, 2).size());
		assertEquals("Piste", gw.getTitleForRoadType(8));
		assertEquals(Color.parseColor("#E00000"), gw.getColorForRoadType(3));
		assertTrue(gw.isRoadTypeDotted(11));
		assertEquals(4, gw.getAltitudeConfigurationParams(app).length);

		// the set named after this device's model ("robolectric")
		AltitudeConfig config = gw.getAltitudeConfig();
		assertEquals(9, config.MAXELEVATIONVALUES);
		assertEquals(300, config.TIME_FOR_CALIBRATION);
		assertEquals(4.5f, config.TENDENCY_CHECK_VALUE, 0f);
		assertEquals(4, gw.getShared().getInt("upmove.altalgo.id", -1));
	}

	@Test
	public void keepsTheUsersOwnAltitudeSettings() throws InterruptedException {
		// commit rather than apply, so the manual choice of set 2 is written before the task reads
		// the preferences.
		gw.getShared().edit().putBoolean("upmove.altalgo.isautoset", false).putInt("upmove.altalgo.id", 2).commit();
		load();
		assertEquals(5, gw.getAltitudeConfig().MAXELEVATIONVALUES);
		assertEquals(3.0f, gw.getAltitudeConfig().TENDENCY_CHECK_VALUE, 0f);
	}
}
