/*
 * Static helpers play the system's part in a Robolectric test. launch() builds the location
 * service, registers its binder for bindService, warms the bitmap decoder and sets up the
 * manifest's launcher activity; runStartedServices() then creates and starts each service the app
 * queued since. screen() lays out and draws the decor view into a 480x800 bitmap. share() samples
 * that bitmap, and show() saves it next to the texts that collect() gathers.
 */
package com.zalledor.upmove;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    /** A 1x1 PNG. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** Starts the launcher activity that the manifest names, with the location service running. */
    public static ActivityController<Activity> launch() throws Exception {
        // External storage is marked mounted before the app starts and checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // The service is created only here; runStartedServices() skips its class, so a start
        // request from the app does not build a second instance.
        Service service = Robolectric.buildService(LocationAndTrackService.class).create().get();
        // Every bindService to this component now connects straight to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationAndTrackService.class),
                service.onBind(new Intent()));
        // The activity class comes from the manifest's launcher entry, so what is started follows
        // the manifest and not this code.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> main = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        // with native graphics the first decode of a file sets up the decoder's native classes; off the main thread
        // (osmdroid's tile threads) that fails and ends the JVM
        File png = File.createTempFile("decode", ".png");
        // The bytes go through a real file so the warm-up takes the same decodeFile path; the file
        // is deleted right after.
        java.nio.file.Files.write(png.toPath(), PNG);
        BitmapFactory.decodeFile(png.getPath());
        png.delete();
        // setup() runs create, start, postCreate, resume and visible, so the returned controller's
        // activity is already on screen.
        return Robolectric.buildActivity(main, launcher).setup();
    }

    /** Runs the services the app started since the last call (the location service already runs). */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        // getNextStartedService() hands out each queued start intent once, so a later call runs
        // only services started in between; the loop ends on null.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            // Each other service is built with its own start intent, created, and given one start
            // command with flags 0 and start id 1.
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
        // The target directory must exist, or FileOutputStream throws before anything is written.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return texts.toString();
    }

    /** The activity's screen, laid out and drawn at 480x800. */
    public static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Measuring with EXACTLY forces the decor view to 480x800 whatever the configured screen,
        // so saved screenshots and share() see the same layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(b));
        return b;
    }

    /** The share of the view's area on the activity's screen that shows the colour (RGB). */
    public static double share(Activity activity, View view, int color) {
        Bitmap screen = screen(activity);
        // Window coordinates equal bitmap coordinates because the decor view is laid out and drawn
        // from (0,0).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int all = 0, drawn = 0;
        // Samples every 10th pixel both ways: a 100x50 view gives 10 columns of 5 points, 50
        // samples. The mask drops alpha, so the colour must be given as 0xRRGGBB, and the view
        // must lie inside 480x800, or getPixel throws.
        for (int x = at[0]; x < at[0] + view.getWidth(); x += 10)
            for (int y = at[1]; y < at[1] + view.getHeight(); y += 10, all++)
                drawn += (screen.getPixel(x, y) & 0xFFFFFF) == color ? 1 : 0;
        // A view of zero width or height gives 0/0.0, which is NaN and fails any > comparison.
        return drawn / (double) all;
    }

    /**
     * Walks depth-first, parent before children. A view that is not VISIBLE, whether INVISIBLE or
     * GONE, hides its whole subtree. Buttons and edit fields are TextViews too, so their texts are
     * included, each after " | ".
     */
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
