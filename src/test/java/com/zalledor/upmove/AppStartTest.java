/*
 * Two Robolectric tests launch the app from its launcher and follow the start, once for a guest
 * and once for a logged-in user. start() is the shared path: it launches through AppHost, lets the
 * main looper deliver queued work, runs the services the app started, passes three seconds of
 * splash screen, and waits until the server has answered a GetCategories call. The guest test then
 * expects the welcome activity. The logged-in test expects the map page with its tiles drawn and a
 * push token on the server.
 */
package com.zalledor.upmove;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import com.zalledor.upmove.activities.MainAc;
import com.zalledor.upmove.activities.WelcomeAc;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import standin.server.StandInServer;
import standin.server.TestServer;

/**
 * The app's start from its launcher, against the stand-in server: prints each screen and saves it as
 * target/start-*.png (the README's start command runs this class).
 */
@RunWith(TestServer.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Rule public TestServer stand = new TestServer();

    private Activity start() throws Exception {
        // launch() has already registered the location service binder, so MainAc can connect to it
        // during setup.
        Activity main = AppHost.launch().get();
        assertTrue(main instanceof MainAc);
        shadowOf(Looper.getMainLooper()).idle(); // the push registration broadcast
        AppHost.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the splash screen
        // await polls until the condition holds; matching only the end of each call ignores the
        // user prefix, which differs between guest and member.
        TestServer.await(() -> stand.server.calls.stream().anyMatch(c -> c.endsWith("GetCategories")));
        return main;
    }

    @Test
    public void guestSeesWelcomeScreen() throws Exception {
        Activity main = start();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        TestServer.await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(WelcomeAc.class.getName(), next[0].getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeAc.class, next[0]).setup().get();
        AppHost.show(welcome, "start-welcome");
    }

    @Test
    public void loggedInUserSeesMapWithPushTokenSent() throws Exception {
        SettingsHelper.setUsername(RuntimeEnvironment.getApplication(), "bergfex@upmove.example");
        SettingsHelper.setPassword(RuntimeEnvironment.getApplication(), "bergfex");
        // Credentials are stored and the gateway is switched to this user before the launch, so
        // the whole start runs as a member.
        UpmoveApiGateway.getInstance().changeUserLogin(RuntimeEnvironment.getApplication(), "bergfex@upmove.example", "bergfex");
        Activity main = start();
        TestServer.await(() -> main.findViewById(R.id.main_splashscreen).getVisibility() == View.GONE);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Another activity may have been started, but not the welcome screen.
        assertTrue(next == null || !WelcomeAc.class.getName().equals(next.getComponent().getClassName()));
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.main_viewflipper);
        // The map view must sit inside the page the flipper currently shows.
        assertEquals(R.id.mapview, flipper.getCurrentView().findViewById(R.id.mapview).getId());
        TestServer.await(() -> !stand.server.member("bergfex@upmove.example").pushTokens.isEmpty());
        // the hiking map's tiles from the stand-in, drawn over the whole map
        int tile = StandInServer.tileColor("http://e0.oastatic.com/map/Alpstein/15/0/0.png");
        // Passes once more than 80 % of the sampled map points show the tile's colour, that is,
        // once tiles came through the server and were drawn over the map.
        TestServer.await(() -> AppHost.share(main, main.findViewById(R.id.mapview), tile) > 0.8);
        AppHost.show(main, "start-map");
    }
}
