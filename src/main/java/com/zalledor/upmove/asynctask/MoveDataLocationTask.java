/*
 * Moves user data by copying a directory tree to a new location and then deleting the old one. A
 * spinner dialog is shown in onPreExecute and dismissed in onPostExecute.
 */
package com.zalledor.upmove.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalledor.upmove.utilities.Storage;

import java.io.File;
import java.io.IOException;

/**
 * Asynchronously moves the locations of the user data from one to a new location.
 */
public class MoveDataLocationTask extends AsyncTask<Void, Integer, Boolean> {
	private ProgressDialog mProgressDialog = null;
	File oldLocation = null;
	File newLocation = null;
	
	public MoveDataLocationTask(Context _context, File _oldLocation, File _newLocation) {
		mProgressDialog = new ProgressDialog(_context);
		oldLocation = _oldLocation;
		newLocation = _newLocation;
	}
	
	@Override
	protected void onPreExecute() {
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle("Daten werden kopiert");
		mProgressDialog.setMessage("Dieser Vorgang kann mehrere Minuten benötigen.");
		// Touching outside the dialog does not dismiss it while the copy runs.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		try {
			// The delete runs only after the copy returns without an IOException, so a failed copy
			// leaves the old data in place. An IOException from deleteDir also yields false, even
			// though the copy already exists.
			Storage.copyDirectory(oldLocation, newLocation);
			Storage.deleteDir(oldLocation);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		mProgressDialog.setProgress(progress[0]);
	}
	
	@Override
	protected void onPostExecute(Boolean _success) {
		if (_success) {
			Log.w("xxxxx", "success");
		} else {
			Log.w("xxxxx", "FAIL FAIL FAIL FAIL FAIL");
		}
		
		mProgressDialog.dismiss();
	}
	
}
