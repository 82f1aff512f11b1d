// Stand-in for GCM's client library (gcm.jar GCMRegistrar) and the Google service behind it. No network:
// register answers at once with a made-up registration id, broadcast to the app as GCM's REGISTRATION intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /**
     * Empty: GCM's checkDevice throws when the device cannot use GCM.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Empty, so a manifest missing GCM's entries is never reported, unlike GCM's checkManifest,
     * which throws.
     */
    public static void checkManifest(Context context) {
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        answer.addCategory(context.getPackageName());
        answer.setPackage(context.getPackageName());
        answer.putExtra("registration_id", "gcm-" + UUID.randomUUID());
        context.sendBroadcast(answer);
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private GCMRegistrar() {
    }
}
