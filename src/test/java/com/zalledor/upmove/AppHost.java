package com.zalledor.upmove;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.osmdroid.http.HttpClientFactory;
import org.osmdroid.http.IHttpClientFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import com.zalledor.upmove.service.LocationAndTrackService;

/**
 * Plays the part of the Android system for a test: starts the app from its launcher intent, runs the
 * services the app starts and hands the location service's binder to every bindService, and shows the screen
 * (its texts printed, a PNG saved).
 */
public final class AppHost {

    private AppHost() {}

    /** Starts the launcher activity that the manifest names, with the location service running. */
    public static ActivityController<Activity> launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(LocationAndTrackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationAndTrackService.class),
                service.onBind(new Intent()));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> main = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<Activity> c = Robolectric.buildActivity(main, launcher).setup();
        proxyTiles();
        return c;
    }

    /**
     * osmdroid fetches map tiles with the Apache HttpClient of the factory the app installs, which ignores the JVM's
     * http.proxyHost: each client it makes is sent through that proxy (the stand-in server), as the app's other HTTP is.
     */
    private static void proxyTiles() throws Exception {
        Field f = HttpClientFactory.class.getDeclaredField("mFactoryInstance");
        f.setAccessible(true);
        IHttpClientFactory app = (IHttpClientFactory) f.get(null);
        HttpClientFactory.setFactoryInstance(() -> {
            HttpClient client = app.createHttpClient();
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort")));
            return client;
        });
    }

    /** Runs the services the app started since the last call (the location service already runs). */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            if (c != LocationAndTrackService.class)
                Robolectric.buildService(c.asSubclass(Service.class), i).create().startCommand(0, 1);
        }
    }

    /** Prints the visible texts of the activity's screen and saves it as target/NAME.png. */
    public static String show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("[" + activity.getClass().getSimpleName() + "]" + texts);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts.toString();
    }

    private static void collect(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.append(" | ").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
