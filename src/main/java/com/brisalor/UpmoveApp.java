/*
 * Starts the app's shared services when the process launches: analytics gets a tracking id from
 * string resources, then the API gateway gets the Drei configuration.
 */
package com.brisalor;

import android.app.Application;

import com.zalledor.upmove.R;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.brisalor.config.UpmoveDreiConfig;

public final class UpmoveApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        Analytics.init(this, getString(R.string.ga_trackingId));
        // The gateway receives this application context together with a new configuration
        // instance.
        UpmoveApiGateway.init(this, new UpmoveDreiConfig());
    }
}
