package com.zalledor.upmove.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * Provides the sending of push-notification token.
 */
public class SendPushRegistration extends AsyncTask<Void, Void, Void> {

    private String m_token = "";
    private String m_androidId = "noID";
    private Context context;

    //---------------------------------------------------------- C'tor

    /**
     * Pass in the id of the push-notification.
     *
     * @param _token
     */
    public SendPushRegistration(Context context, String _androidId, String _token) {
        // The constructor always replaces the default token and id, so null arguments reach the
        // gateway as null.
        m_androidId = _androidId;
        m_token = _token;
        this.context = context;
    }//C'tor

    //---------------------------------------------------------- AsyncTask Interface
    @Override
    protected Void doInBackground(Void... params) {
        //POST push-notification id
        UpmoveApiGateway.getInstance().sendPushToken(context, m_androidId, m_token);

        return null;
    }
}//SendPushRegistration
