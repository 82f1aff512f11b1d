/*
 * Hands a push registration id to a callback that some other code registers statically before
 * registration starts. The service instance that receives the id reads the shared static slot,
 * clears it and then calls the callback, so each callback is used at most once.
 */
package com.zalledor.upmove;

import android.content.Context;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the push registration id and passes it to the callback waiting for it (BaseMainAc sends it to the
 * server).
 */
public class GCMIntentService extends GCMBaseIntentService {

    public interface IGCMRegistrationCallback {
        void registered(String regId);
    }

    private static IGCMRegistrationCallback s_callback;

    /** The callback hears of the next registration only. */
    public static void setRegistrationCallback(final IGCMRegistrationCallback _callback) {
        // The slot is static, so it is shared by every service instance; setting it again replaces
        // a callback that has not fired yet.
        s_callback = _callback;
    }

    @Override
    protected void onRegistered(final Context _context, final String _regId) {
        // Read and clear happen before the call, so a registration with no callback waiting drops
        // the id, and a callback that registers again from inside registered() is kept for the
        // next id.
        final IGCMRegistrationCallback callback = s_callback;
        s_callback = null;
        if (callback != null) {
            callback.registered(_regId);
        }
    }
}
