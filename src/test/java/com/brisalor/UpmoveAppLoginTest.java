/*
 * Stores credentials, reruns the application's start and checks that it logs in by itself against
 * the TestServer. The gateway singleton must end up logged in with the server's account, and the
 * server must have seen exactly three calls in order.
 */
package com.brisalor;

import static org.junit.Assert.*;

import android.app.Application;

import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class UpmoveAppLoginTest {
	@Rule public TestServer stand = new TestServer();

	@Test
	public void startLogsInWithStoredCredentials() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		SettingsHelper.setUsername(app, "bergfex@upmove.example");
		SettingsHelper.setPassword(app, "bergfex");
		assertFalse(UpmoveApiGateway.getInstance().isLoggedIn());

		// Robolectric already ran onCreate before the test; this second run sees the credentials
		// just stored and begins the automatic login that awaitAutologin waits for.
		app.onCreate();
		TestServer.awaitAutologin();
		assertTrue(UpmoveApiGateway.getInstance().isLoggedIn());
		assertEquals("Bergfex", UpmoveApiGateway.getInstance().account().username());
		// The server records each call as the user, a space and the method name; the list must
		// match in full and in this order.
		assertEquals(Arrays.asList("bergfex@upmove.example test", "bergfex@upmove.example GetAccountData",
				"bergfex@upmove.example GetUserData"), stand.server.calls);
	}
}
