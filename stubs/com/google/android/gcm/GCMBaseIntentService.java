// Stand-in for GCM's client library GCMBaseIntentService: on a REGISTRATION intent stores the id and calls
// onRegistered (push messages never arrive here, so there is nothing else to hand on).
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String regId = intent.getStringExtra("registration_id");
        // Other intents are dropped, where GCM's class would call onMessage, onError or
        // onUnregistered.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()) && regId != null) {
            GCMRegistrar.setRegistrationId(this, regId);
            onRegistered(this, regId);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);
}
