/*
 * Deletes a tour on the server off the main thread by wrapping its id in a DeleteTrackParameter;
 * the gateway's Boolean answer becomes the task result.
 */
package com.zalledor.upmove.asynctask;

import android.os.AsyncTask;

import com.zalledor.upmove.data.parameter.DeleteTrackParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class DeleteTourTask extends AsyncTask<Void, Void, Boolean> {
	
	private Integer tourId;

	public DeleteTourTask(Integer tourId) {
		super();
		this.tourId = tourId;
	}

	@Override
	protected final Boolean doInBackground(Void... params) {
		DeleteTrackParameter dtp = new DeleteTrackParameter(this.tourId);		
		return UpmoveApiGateway.getInstance().deleteTour(dtp);
	}
		
}
