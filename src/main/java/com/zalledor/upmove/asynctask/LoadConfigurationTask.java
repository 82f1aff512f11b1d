package com.zalledor.upmove.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * AsyncTask to load specific settings from the upmove server.
 * Currently this task loads the categories, the category road types
 * and the altitude algorithm settings from the api.
 */
public class LoadConfigurationTask extends AsyncTask<Void, Void, Void> {
    //---------------------------------------------------------- Attributes
    private Context m_context = null;
    private boolean m_isForcedUpdate = false;
    //---------------------------------------------------------- C'tor
    /**
     * Creates the task and pass in the context object from
     * the previous activity.
     * @param _context
     */
    public LoadConfigurationTask(Context _context, boolean _forceUpdate) {
        m_context = _context;
        m_isForcedUpdate = _forceUpdate;
    }//C'tor
    //---------------------------------------------------------- AsyncTask Interface
    @Override
    protected Void doInBackground(Void... params) {
    	//ermittle und speicher categories und category subisteme
        Categories[] categoryArray = UpmoveApiGateway.getInstance().loadCategoriesIntoCache();
        CategorieRoadType[] rtArray = UpmoveApiGateway.getInstance().loadCategoryRoadTypesIntoCache();
        UpmoveApiGateway.getInstance().saveCategoriesToSD(m_context, categoryArray, rtArray);
        
        SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();
    	if (shared != null) {
    		//bestimme datum seit dem letzten refresh
    		
			long refreshTimestamp = shared.getLong("upmove.altalgo.refreshtimestamp", 0);
			long currentTimestamp = System.currentTimeMillis();
			if ((currentTimestamp - refreshTimestamp) > Constants.TIME_WEEK
					|| m_isForcedUpdate) {
				//aktualisiere die konfigurationsparameter
				ConfigurationParamContainer[] configParams = UpmoveApiGateway.getInstance().loadAltitudeConfigurationParams();
				UpmoveApiGateway.getInstance().saveAltitudeConfiguration(m_context, configParams);
				
				//setze aktuellen zertifizierten algorithmus und konfigurationsparameter
				int algo_id = shared.getInt("upmove.altalgo.id", -1);
				boolean isAutoSet = shared.getBoolean("upmove.altalgo.isautoset", true);
				// A stored algorithm id is applied only when automatic selection is off and an id
				// is present. The first entry with that id wins.
				if ((configParams != null) && (algo_id != -1) && (!isAutoSet)) {
					for (int i=0; i<configParams.length; i++){
						if (configParams[i].getId().intValue() == algo_id) {
							UpmoveApiGateway.getInstance().getAltitudeConfig().
								updateAltitudeAlgorithmConfigParameter(configParams[i]);
							break;
						}
					}
				}
				
				//überprüfe nun ob auto einstellung aktiviert ist, wenn dem so ist überprüfen wir die model nr
				//und ermitteln anhand der algo config den korrekten algorithmus
				if (isAutoSet) {
					String modellNr = Build.MODEL;
					if (configParams != null) {
						for (int i=0; i<configParams.length; i++){
							if ((modellNr != null) && 
								(!modellNr.trim().equals("")) &&
								(configParams[i].getText().trim().equalsIgnoreCase(modellNr.trim()))) {
	
								SharedPreferences.Editor edit = shared.edit();
								edit.putBoolean("upmove.altalgo.isautoset", true);
								edit.commit();
								
								UpmoveApiGateway.getInstance().getAltitudeConfig().
									updateAltitudeAlgorithmConfigParameter(configParams[i]);
								break;
							}
						}
					}
				}
			}
    	}
        
        return null;
    }//doInBackground
}//LoadConfigurationTask
