/*
 * Base main activity that runs app startup and the ad display. startUp starts the tracking
 * service, loads configuration when online, registers for cloud messaging, and then shows either a
 * timed full-screen ad or a 2000 ms splash before moving on to the welcome screen or a GPS check.
 * Separately, it rotates bottom banner ads through a shared Handler. Background tasks fill
 * m_fullscreenAds and m_bannerAds and prefetch their images; their onPostExecute callbacks then
 * start the on-screen sequences. Once-only ads are dropped from the lists after being clicked or
 * seen, and the rotation indexes are adjusted to match.
 */
package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.zalledor.upmove.GCMIntentService;
import com.zalledor.upmove.R;
import com.zalledor.upmove.asynctask.LoadConfigurationTask;
import com.zalledor.upmove.asynctask.SendPushRegistration;
import com.zalledor.upmove.asynctask.UpdateAdTask;
import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.parameter.GetBannerAdsParameter;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.helper.ConnectionHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.LocationAndTrackService;
import com.zalledor.upmove.utilities.Compat;
import com.squareup.picasso.Picasso;

import java.util.Vector;

import org.osmdroid.ResourceProxy;

public abstract class BaseMainAc extends BillingActivity implements View.OnClickListener,
        GCMIntentService.IGCMRegistrationCallback {
    private static final String TAG = BaseMainAc.class.getSimpleName();
    protected ResourceProxy resourceProxy;
    protected boolean isMenuVisible = false;
    /**
     * Index into m_bannerAds, while m_bannerPartCount indexes the current ad's bannerUrls.
     * LoadFirstAd shows the first ad's first part and sets m_bannerTime to its duration.
     */
    private int m_bannerCount = 0; // if there are mor than one banner
    private int m_bannerPartCount = 0; // banner, saved at one position in an
                                       // array of banners (several "offline"
                                       // folders)
    private long m_bannerTime = 0;
    private Vector<BannerAd> m_bannerAds = null;
    private Handler m_bannerHandler = new Handler();
    private Vector<BannerAd> m_fullscreenAds = null;
    private int m_fullscreenCount = 0;
    private int m_fullscreenPartCount = 0;
    private Handler m_fullScreenHandler = new Handler();
    private Runnable m_fullscreenRunnable = null;
    private Runnable m_splashscreenRunnable = null;
    private boolean m_isAdsEnabled = false;
    private View mSplashContainer = null;
    private ImageView mSplashImage = null;
    private View mSplashCloseBtn = null;
    /**
     * True until skipFullScreenAdStartup runs; the close button uses it to choose between
     * finishing startup and going to the tour.
     */
    private boolean isCurrentylStarting = true;
    protected boolean m_isNoBanner = false;

    private ImageView mBottomAdvertisement = null;
    // Flag for determine if GPS is disabled by user
    protected boolean isGPSDisabledByUser = false;
    protected boolean isNewActivityStartup = false;
    /**
     * Set when the activity is constructed, so the startup timing reported in
     * skipFullScreenAdStartup covers everything from construction to leaving the splash.
     */
    private long time = System.nanoTime();

    /**
     * Placeholder to clear menu logo, stop animation...
     */
    protected abstract void hideMenuStartLogoAnimation();

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        this.isNewActivityStartup = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set to true in onCreate; on later resumes the splash is hidden and the GPS check runs
        // again.
        if (!this.isNewActivityStartup) {
            
            this.mSplashContainer.setVisibility(View.GONE);
            this.checkIfGpsIsEnabled();
        }
    }

    /**
     * start up routines for the activity.
     */
    public void startUp() {
        // The view lookups below must happen before any ad task runs, because those tasks and
        // their runnables use mSplashImage, mSplashContainer and mBottomAdvertisement.
        setupService();
        
        if (ConnectionHelper.isConnected(this))
            new LoadConfigurationTask(getApplicationContext(), false).execute();
        else
            Log.w(TAG, "Application offline");

        this.resourceProxy = new ResourceProxyImpl(this);
        setupGoogleCloudMessaging();
        this.mSplashContainer = this.findViewById(R.id.main_splashscreen);
        this.mSplashImage = (ImageView) this.findViewById(R.id.main_splashscreen_img);
        this.mSplashCloseBtn = this.findViewById(R.id.main_splashscreen_close);
        this.mSplashImage.setOnClickListener(this);
        this.mSplashCloseBtn.setOnClickListener(this);
        this.m_isNoBanner = UpmoveApiGateway.getInstance().isNoBannerEnabled();
        // Read from shared preferences with a default of true, then passed to both banner queries
        // as the first GetBannerAdsParameter argument.
        this.m_isAdsEnabled = UpmoveApiGateway.getInstance().getShared()
                .getBoolean("com.brisalor.banner", true);

        this.mBottomAdvertisement = (ImageView) this.findViewById(R.id.main_bannerad);
        // With no-banner mode on, the banner view is hidden and LoadFirstAd is never started, so
        // m_bannerAds stays null and onClickAd ignores taps.
        if (m_isNoBanner)
            mBottomAdvertisement.setVisibility(View.GONE);
        this.mBottomAdvertisement.setOnClickListener(this);

        // define splashscreen runnable (if there is no ad load)
        m_splashscreenRunnable = new Runnable() {
            @Override
            public void run() {
                skipFullScreenAdStartup();
            }
        };
        // Fallback: if no full-screen ad gets shown, startup continues after 2000 ms.
        // LoadFullScreenAd.onPostExecute removes this runnable when it does show an ad.
        m_fullScreenHandler.postDelayed(m_splashscreenRunnable, 2000);
        // load fullscreen Ad first
        Compat.executeAsyncTask(new LoadFullScreenAd());
        if (!m_isNoBanner)
            new LoadFirstAd().execute();
    }

    private final void setupService() {
        Intent i = new Intent(this, LocationAndTrackService.class);
        this.startService(i);
    }

    private final void setupGoogleCloudMessaging() {
        GCMRegistrar.checkDevice(getApplicationContext());
        GCMRegistrar.checkManifest(getApplicationContext());

        // An empty or null stored id means the device is not registered yet. In that case
        // registration runs asynchronously and the id arrives later through registered().
        final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
        if (regId == null || regId.length() == 0) {

            // The callback is set before register() so that the id delivered later can be
            // forwarded to sendGCMRegistration.
            GCMIntentService.setRegistrationCallback(this);
            GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");

        } else
            this.sendGCMRegistration(regId);
    }

    @Override
    public void registered(final String regId) {
        Log.i(TAG, "registered " + regId);
        this.sendGCMRegistration(regId);
    }

    private final void sendGCMRegistration(final String regId) {
        // The ANDROID_ID secure setting is sent as the device identifier together with the
        // messaging id.
        final String udid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Compat.executeAsyncTask(new SendPushRegistration(this, udid, regId));
    }

    /**
     * 
     * Remove fullscreen ad and continue startup (welcome screen or GPS check).
     */
    protected final void skipFullScreenAdStartup() {
        Log.i(TAG, "[skipFullScreenAdStartup]");
        this.mSplashContainer.setVisibility(View.GONE);
        this.mSplashCloseBtn.setVisibility(View.GONE);
        // Converts nanoseconds to milliseconds; for example, 2,500,000,000 ns elapsed is reported
        // as 2500.
        Analytics.timing("App Timing", (System.nanoTime() - time) / 1000000, "Startup time in ms", "");
        isCurrentylStarting = false;
        // Users who were never logged in go to the welcome screen; everyone else gets the GPS
        // prompt.
        if (UpmoveApiGateway.getInstance().wasUserLoggedIn(this) == false) {
            Intent it = new Intent(BaseMainAc.this, WelcomeAc.class);
            BaseMainAc.this.startActivity(it);
        } else {
            checkIfGpsIsEnabled();
        }
    }

    /**
     * Check if gps is enabled and display an Alert Dialog
     */
    void checkIfGpsIsEnabled() {
        // Check if GPS is enabled...
        if (!((LocationManager) getSystemService(LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER) && !isGPSDisabledByUser) {

            // ...and turn it on by user decision if possible
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("GPS deaktiviert");
            builder.setMessage(
                    "Bitte aktiviere GPS um Upmove korrekt nutzen zu k\u00f6nnen.");
            builder.setCancelable(true);
            builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                    dialog.cancel();
                }
            });
            builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    }

    protected void showFullScreenAd(boolean _countView) {
        // With no full-screen ads loaded, this goes straight to the tour.
        if (this.m_fullscreenAds == null || this.m_fullscreenAds.size() == 0)
            this.stopSplashGotoTour();
        else {
            // The index moves forward before it is used and wraps at the list size. With 3 ads and
            // the index at 2, it becomes 3 and then wraps to 0. Timed calls advance it too, and
            // they also advance m_fullscreenPartCount, which only stopSplashGotoTour resets.
            this.m_fullscreenCount++;
            if (this.m_fullscreenCount >= this.m_fullscreenAds.size())
                this.m_fullscreenCount = 0;
            BannerAd ad = this.m_fullscreenAds.get(this.m_fullscreenCount);

            // This will prevent displaying ads that have to be seen only once
            // and were already seen. In this case, we call this method again
            // and the next ad get displayed. If the next ad was already
            // displayed the same mechanism happens again until there is no
            // once-seen-ad unseen
            if (ad.onlyShowOnce
                    && UpmoveApiGateway.getInstance().alreadyDisplayedOneTimeBanner(ad.id)) {
                this.m_fullscreenAds.remove(this.m_fullscreenCount);
                // the next ad moved into this slot
                this.m_fullscreenCount--;
                showFullScreenAd(true);
            } else {
                if (_countView)
                    Compat.executeAsyncTask(new UpdateAdTask(ad.id, 1));

                // When the part index has run past this ad's images, or the ad has none, the
                // splash sequence ends and the tour starts.
                if (ad.bannerUrls == null || this.m_fullscreenPartCount >= ad.bannerUrls.length)
                    this.stopSplashGotoTour();
                else {
                    this.mSplashContainer.setVisibility(View.VISIBLE);
                    this.mSplashCloseBtn.setVisibility(View.VISIBLE);
                    UpmoveApiGateway.getInstance().downloadImageWOdefault(ad.bannerUrls[this.m_fullscreenPartCount],
                            this.mSplashImage);
                    this.m_fullscreenPartCount++;
                    m_fullscreenRunnable = new Runnable() {
                        @Override
                        public void run() {
                            showFullScreenAd(false);
                        }
                    };
                    // Each shown part schedules the next call after this ad's display duration.
                    // The runnable is kept in a field so that the click handlers can cancel it.
                    this.m_fullScreenHandler.postDelayed(this.m_fullscreenRunnable,
                            ad.displayDurationMilliseconds);
                }
            }
        }
    }

    protected void stopSplashGotoTour() {
        // Resets the part index so a later full-screen sequence starts at its first image.
        this.m_fullscreenPartCount = 0;
        Intent i = new Intent(this, TourAc.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(i);
    }

    /**
     * Each step reposts itself after the current ad's display duration. If the index is out of
     * range, for example after onClickAd removed the last ad, the rotation starts over with the
     * first ad's first part; with no ad left no further step is posted.
     */
    protected void showAd() {
        this.m_bannerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An index at or past the end can happen after onClickAd removes an ad.
                if (m_bannerCount >= m_bannerAds.size()) {
                    m_bannerCount = 0;
                    if (!m_bannerAds.isEmpty()) {
                        // Set to -1 so that the recursive run() raises it to 0 and shows part 0 of
                        // the first ad. That recursive call also does the reposting through
                        // showAd(), so only one step stays scheduled.
                        m_bannerPartCount = -1;
                        run();
                    }
                } else {
                    BannerAd ad = m_bannerAds.get(m_bannerCount);
                    // Example: ad A has 2 images and ad B has 1. Starting at A part 0, the ticks
                    // show A[1], then B[0] (A's view is reported), then A[0] again (B's view is
                    // reported).
                    if (m_bannerPartCount < (ad.bannerUrls.length - 1)) {
                        m_bannerPartCount++;
                        UpmoveApiGateway.getInstance().downloadImageWOdefault(ad.bannerUrls[m_bannerPartCount],
                                mBottomAdvertisement);
                        m_bannerTime = ad.displayDurationMilliseconds;
                    } else {
                        // A view is reported once an ad has shown all of its parts, just before
                        // the rotation moves to the next ad or wraps back to the first.
                        if (m_bannerCount < m_bannerAds.size() - 1) { // display
                                                                        // other
                                                                        // ad
                            Compat.executeAsyncTask(new UpdateAdTask(ad.id, 1));
                            m_bannerCount++;
                            ad = m_bannerAds.get(m_bannerCount);
                            m_bannerPartCount = 0; // start with the first part
                                                   // in new Ad
                            UpmoveApiGateway.getInstance().downloadImageWOdefault(ad.bannerUrls[m_bannerPartCount],
                                    mBottomAdvertisement);
                            m_bannerTime = ad.displayDurationMilliseconds;
                        } else { // reset count to zero to start again with the
                                  // first ad
                            Compat.executeAsyncTask(new UpdateAdTask(ad.id, 1));

                            m_bannerCount = 0;
                            ad = m_bannerAds.get(m_bannerCount);
                            m_bannerPartCount = 0;
                            UpmoveApiGateway.getInstance().downloadImageWOdefault(ad.bannerUrls[m_bannerPartCount],
                                    mBottomAdvertisement);
                            m_bannerTime = ad.displayDurationMilliseconds;
                        }
                    }
                    showAd();
                }
            }
        }, this.m_bannerTime);
    }

    protected void onClickAd(boolean _isMenuVisible) {
        // Taps are ignored while the menu is visible or before the banner list has loaded.
        if (this.m_bannerAds != null && _isMenuVisible == false) {
            if (this.m_bannerCount >= this.m_bannerAds.size()) {
                Log.e(TAG, "bannerCounter is out of m_bannerAds.bounds");
                Toast.makeText(this, "Werbung kann leider nicht ge\u00f6ffnet werden.",
                        Toast.LENGTH_SHORT).show();
            } else {
                BannerAd ad = this.m_bannerAds.get(this.m_bannerCount);
                // A once-only ad is marked as clicked and removed before its link opens. The index
                // then points at the next ad, or past the end, which showAd's reset handles.
                if (ad.onlyShowOnce) {
                    UpmoveApiGateway.getInstance().markOnClickBanner(ad.id);
                    this.m_bannerAds.remove(this.m_bannerCount);
                }
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(ad.linkUrl));
                this.startActivity(i);
            }
        }
    }

    protected void onClickSplashScreen() {
        // The pending timed step is cancelled first, so the splash sequence does not continue
        // while the link is open.
        this.m_fullScreenHandler.removeCallbacks(this.m_fullscreenRunnable);
        // Nothing happens when the list is missing or the index is past its end.
        if (this.m_fullscreenAds == null || this.m_fullscreenCount >= this.m_fullscreenAds.size()) {
            // do nothing
        } else {
            BannerAd ad = this.m_fullscreenAds.get(this.m_fullscreenCount);
            if (ad.onlyShowOnce) {
                UpmoveApiGateway.getInstance().markOnClickBanner(ad.id);
                this.m_fullscreenAds.remove(this.m_fullscreenCount);
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(ad.linkUrl));
            this.startActivity(i);
        }
    }

    protected void onClickSplashScreenBtn() {
        // Cancelling first stops a pending timed step from also running skipFullScreenAdStartup or
        // showFullScreenAd after the user has moved on.
        m_fullScreenHandler.removeCallbacks(m_fullscreenRunnable);
        // then, move on in the
        // app (not ad up and
        // down)
        if (isCurrentylStarting == false)
            stopSplashGotoTour();
        else
            skipFullScreenAdStartup();
    }

    @Override
    public void onClick(View _v) {
        // if ad is shown and clicked, open its link
        if (_v == this.mBottomAdvertisement)
            this.onClickAd(this.isMenuVisible);
        else if (_v == this.mSplashImage)
            this.onClickSplashScreen();
        else if (_v == this.mSplashCloseBtn)
            this.onClickSplashScreenBtn();
    }

    /******************************************************************************
     * Async tasks for ads
     ******************************************************************************/

    /**
     * A async task for loading all fullscreen ads.
     * 
     */
    protected final class LoadAllFullScreenAdS extends AsyncTask<Void, Void, Void> {
        /**
         * Runs on a background thread. It downloads every image of every full-screen ad
         * synchronously, but only when there is more than one ad, and it stops between downloads
         * if cancelled.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (m_fullscreenAds.size() > 1) {
                for (int i = 0; i < m_fullscreenAds.size(); i++) {
                    BannerAd ad = m_fullscreenAds.get(i);
                    if (ad != null) {
                        for (int j = 0; j < ad.bannerUrls.length; j++) {
                            if (isCancelled() == true)
                                return null;
                            UpmoveApiGateway.getInstance().downloadImageSync(ad.bannerUrls[j]);
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * A async task for loading the fullscreen ad.
     * 
     */
    protected final class LoadFullScreenAd extends AsyncTask<Void, Void, Void> {

        private int m_showAdPosition = -1;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query, so ad setup is done before the background
            // fetch.
            UpmoveApiGateway.getInstance().setupAds(BaseMainAc.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This call and LoadFirstAd's banner query differ only in the third constructor
            // argument: true here, false there.
            GetBannerAdsParameter parameter = new GetBannerAdsParameter(m_isAdsEnabled, "", true);
            m_fullscreenAds = UpmoveApiGateway.getInstance().getBanners(parameter);

            // now loading the first ad, according to the checks if it should be shown
            loadInitialFSad(0);
            return null;
        }

        /**
         * Load first fullscreen-Ad (according to parameters like once-seen)
         * 
         * @param adPosition
         */
        private void loadInitialFSad(int adPosition) {
            // first: check if it is the right ad to show (param 'showOnlyOnce':
            // bool)
            if (m_fullscreenAds.size() > adPosition) {
                BannerAd ad = m_fullscreenAds.get(adPosition);
                if (ad.onlyShowOnce) {
                    if (UpmoveApiGateway.getInstance().alreadyDisplayedOneTimeBanner(ad.id)) {
                        // if already displayed, try the next Ad (recursively
                        // called till one is found or all was already displayed
                        // once)
                        loadInitialFSad(adPosition+1);
                    } else {
                        m_showAdPosition = adPosition;
                        loadFSAd(ad);
                    }
                } else {
                        m_showAdPosition = adPosition;
                        loadFSAd(ad);
                }
            }
        }

        /**
         * Load a FS-ad to cache (without displaying it)
         * 
         * @param ad
         */
        private void loadFSAd(BannerAd ad) {
            // Prefetching requires both bannerUrl and bannerUrls to be set. fetch() only loads the
            // images into Picasso's cache and does not show them.
            if (ad != null && ad.bannerUrl != null && ad.bannerUrls != null) {
                for (int j = 0; j < ad.bannerUrls.length; j++) {
                    if (isCancelled() == true)
                        return;
                    Picasso.with(BaseMainAc.this).load(ad.bannerUrls[j]).fetch();
                }
            }
        }

        @Override
        protected void onPostExecute(Void parameter) {
            // Shows the ad only when a valid position was chosen. The prefetch of the remaining
            // ads below runs whenever the list is non-empty and a position was chosen, even if
            // that ad has no images.
            if (m_fullscreenAds != null && m_fullscreenAds.size() > 0 && m_showAdPosition != -1
                    && m_showAdPosition < m_fullscreenAds.size()) {

                BannerAd ad = m_fullscreenAds.get(m_showAdPosition);
                if (ad != null && ad.bannerUrls != null && ad.bannerUrls.length > 0) {
                    // load the right ad by Picasso for displaying and caching
                    // it in view's the Image
                    Picasso.with(BaseMainAc.this).load(ad.bannerUrls[0])
                            .into(BaseMainAc.this.mSplashImage);
                    // Replaces the 2000 ms fallback with a timer based on this ad's own display
                    // duration, so startup continues once the ad has been on screen that long.
                    m_fullScreenHandler.removeCallbacks(m_splashscreenRunnable);
                    BaseMainAc.this.mSplashContainer.setVisibility(View.VISIBLE);
                    BaseMainAc.this.mSplashCloseBtn.setVisibility(View.VISIBLE);

                    // define the runnable for logo if the user doesn't click it
                    m_fullscreenRunnable = new Runnable() {
                        @Override
                        public void run() {
                            skipFullScreenAdStartup();
                        }
                    };
                    BaseMainAc.this.m_fullScreenHandler.postDelayed(
                            BaseMainAc.this.m_fullscreenRunnable, ad.displayDurationMilliseconds);
                }
				// Load all remaining ads
                new LoadAllFullScreenAdS().execute();
            }
        }
    }

    /**
     * A async task for loading the first ad.
     * 
     */
    protected final class LoadFirstAd extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Fetches the banner list and downloads every image of the first ad before
            // onPostExecute shows it.
            GetBannerAdsParameter parameterFirstAd = new GetBannerAdsParameter(m_isAdsEnabled, "",
                    false);
            m_bannerAds = UpmoveApiGateway.getInstance().getBanners(parameterFirstAd);
            if (m_bannerAds.size() > 0) {
                BannerAd ad = m_bannerAds.get(0);
                if (ad != null) {
                    for (int j = 0; j < ad.bannerUrls.length; j++) {
                        if (isCancelled() == true)
                            return null;

                        UpmoveApiGateway.getInstance().downloadImageSync(ad.bannerUrls[j]);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void parameter) {
            // Runs on the UI thread once the banner list has loaded, so the subclass can end its
            // logo animation.
            hideMenuStartLogoAnimation();
            if (m_bannerAds.size() > 0) {
                UpmoveApiGateway.getInstance().downloadImageWOdefault(m_bannerAds.get(0).bannerUrls[0], mBottomAdvertisement);
                // The first rotation step fires after the first ad's duration. With no ads,
                // m_bannerTime stays 0, and showAd finds the empty list and posts nothing further.
                m_bannerTime = m_bannerAds.get(0).displayDurationMilliseconds;
            }
            showAd();
            // Only after the first ad is on screen does prefetching of the other banners begin.
            new LoadAllAds().execute();
        }

    }

    /**
     * A async task for loading all ads.
     * 
     */
    protected final class LoadAllAds extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // With a single ad, LoadFirstAd has already downloaded its images. With more than one,
            // every ad is downloaded again, including the first.
            if (m_bannerAds.size() > 1) {
                for (int i = 0; i < m_bannerAds.size(); i++) {
                    BannerAd ad = m_bannerAds.get(i);
                    if (ad != null) {
                        for (int j = 0; j < ad.bannerUrls.length; j++) {
                            if (isCancelled() == true)
                                return null;

                            UpmoveApiGateway.getInstance().downloadImageSync(ad.bannerUrls[j]);
                        }
                    }
                }
            }
            return null;
        }
    }
}
