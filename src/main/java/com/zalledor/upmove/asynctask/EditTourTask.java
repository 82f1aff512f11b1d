/*
 * Sends a track update to the server off the main thread, setting the new name, the folder id or
 * both on an UpdateTrackParameter; a value that is not given stays null.
 */
package com.zalledor.upmove.asynctask;

import android.os.AsyncTask;

import com.zalledor.upmove.data.parameter.UpdateTrackParameter;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public class EditTourTask extends AsyncTask<Void, Void, Boolean> {

	private Integer id;
	private String name;
	private Integer folderId;
	
	public EditTourTask(Integer trackId, String newName) {
		this(trackId, newName, null);
	}
	
	public EditTourTask(Integer trackId, Integer newFolderId) {
		this(trackId, null, newFolderId);
	}
	
	public EditTourTask(Integer trackId, String newName, Integer newFolderId) {
		super();
		this.id = trackId;
		this.name = newName;
		this.folderId = newFolderId;
	}

	@Override
	protected final Boolean doInBackground(Void... params) {
		
		UpdateTrackParameter parameter = new UpdateTrackParameter(null, null);
		parameter.setTrackId(this.id);
		parameter.setName(this.name);
		parameter.setFolderId(this.folderId);
		// Any exception from the gateway turns into false. The gateway's return value is not read,
		// so reaching the next line counts as success.
		try {
			UpmoveApiGateway.getInstance().updateTrack(parameter);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
}
