/*
 * Sends one ad event to the server off the main thread. Id and action are fixed at construction
 * and wrapped into a parameter object for the gateway call.
 */
package com.zalledor.upmove.asynctask;

import android.os.AsyncTask;

import com.zalledor.upmove.data.parameter.UpdateShowBannerAdsParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * Reports a shown banner ad to the server.
 */
public class UpdateAdTask extends AsyncTask<Void, Void, Void> {

    private final Integer m_adId;
    private final int m_action;

    /**
     * @param _action 1: the ad was shown
     */
    public UpdateAdTask(final Integer _adId, final int _action) {
        m_adId = _adId;
        m_action = _action;
    }

    @Override
    protected Void doInBackground(final Void... _params) {
        // Whatever the gateway answers is not passed on; the task has no result.
        UpmoveApiGateway.getInstance().updateShowBannerAds(new UpdateShowBannerAdsParameter(m_adId, m_action));
        return null;
    }
}
