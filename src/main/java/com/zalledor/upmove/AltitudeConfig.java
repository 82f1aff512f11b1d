/*
 * Holds the altitude algorithm's tuning values as mutable public fields, starting from built-in
 * defaults. The no-argument update method reloads every field from the SharedPreferences that
 * UpmoveApiGateway provides, using the same defaults when a key is missing. The container overload
 * applies a server parameter set: it stores the container id in the static ID, copies each
 * recognised parameter into its field and preference key, and commits the whole batch at once.
 * Both methods use the same preference keys, so values saved by the overload are the ones the
 * no-argument method reads back later.
 */
package com.zalledor.upmove;

import android.content.SharedPreferences;
import android.util.Log;

import com.zalledor.upmove.data.api.ConfigurationParam;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

/**
 * This class sets the values for the altitude algorithm and receives them from the server.
 */
public class AltitudeConfig {

    /**
     * Id of the last parameter container applied. It is static, so every instance shares it; it is
     * saved under its own key, which the no-argument loader does not read.
     */
    public static int ID = 0;
    private static final String TAG = AltitudeConfig.class.getSimpleName();

    public int MAXELEVATIONVALUES = 13;
    public int OUTLIER_GRAD_UP = 20;
    public int OUTLIER_GRAD_DOWN = 20;
    public int TENDENCY_UP_INEQUALITY = 2;
    public int TENDENCY_DOWN_INEQUALITY = 2;
    public int NUMBER_VALUES_CALIBRATON = 100;
    public int TIME_FOR_CALIBRATION = 600;
    public float TENDENCY_CHECK_VALUE = 6.0f;

    /**
     * reads the stored values from shared prefs, falling back to the defaults
     */
    public void updateAltitudeAlgorithmConfigParameter() {
        SharedPreferences shared = UpmoveApiGateway.getInstance().getShared();

        // Each fallback here matches the field's initialiser, so a missing key gives the same
        // value a fresh instance has.
        MAXELEVATIONVALUES      = shared.getInt("upmove.altalgo.maxelevation", 13);
        OUTLIER_GRAD_UP         = shared.getInt("upmove.altalgo.outliergradup", 20);
        OUTLIER_GRAD_DOWN       = shared.getInt("upmove.altalgo.outliergraddown", 20);
        TENDENCY_UP_INEQUALITY  = shared.getInt("upmove.altalgo.tendencyup", 2);
        TENDENCY_DOWN_INEQUALITY = shared.getInt("upmove.altalgo.tendencydown", 2);
        NUMBER_VALUES_CALIBRATON = shared.getInt("upmove.altalgo.numbercalibration", 100);
        TIME_FOR_CALIBRATION    = shared.getInt("upmove.altalgo.timecalibration", 600);

        TENDENCY_CHECK_VALUE   = shared.getFloat("upmove.altalgo.tendencycheck", 6.0f);
    }

    /**
     * gets the edited and new values from the given parameter container and writes all
     * successfully written parameter prefs to shared
     */
    public void updateAltitudeAlgorithmConfigParameter(ConfigurationParamContainer _cpc) {
        SharedPreferences.Editor editor = UpmoveApiGateway.getInstance()
                .getShared().edit();

        ID = _cpc.getId();
        editor.putInt("upmove.altalgo.id", ID);

        ConfigurationParam cp[] = _cpc.getParams();
        // Walks the array from last to first, so if two params share an id, the earlier one in the
        // array is applied last and wins. Ids outside 1 to 8 match no case and are ignored.
        for (int i = cp.length - 1; i >= 0; i--) {
            switch (cp[i].getId()) {
                case 1:
                    // Server values are scaled by one million, so 13000000 gives 13. The int cast
                    // truncates, so 13999999 also gives 13.
                    MAXELEVATIONVALUES = (int) (cp[i].getValue() / 1E06);
                    editor.putInt("upmove.altalgo.maxelevation", MAXELEVATIONVALUES);
                    break;

                case 2:
                    OUTLIER_GRAD_UP = (int) (cp[i].getValue() / 1E06);
                    editor.putInt("upmove.altalgo.outliergradup", OUTLIER_GRAD_UP);
                    break;

                case 3:
                    OUTLIER_GRAD_DOWN = (int) (cp[i].getValue() / 1E06);
                    editor.putInt("upmove.altalgo.outliergraddown", OUTLIER_GRAD_DOWN);
                    break;

                case 4:
                    TENDENCY_UP_INEQUALITY = (int) (cp[i].getValue() / 1E06);
                    editor.putInt("upmove.altalgo.tendencyup", TENDENCY_UP_INEQUALITY);
                    break;

                case 5:
                    TENDENCY_DOWN_INEQUALITY = (int) (cp[i].getValue() / 1E06);
                    editor.putInt("upmove.altalgo.tendencydown", TENDENCY_DOWN_INEQUALITY);
                    break;

                case 6:
                    NUMBER_VALUES_CALIBRATON = (int) (cp[i].getValue() / 1E06);
                    editor.putInt("upmove.altalgo.numbercalibration",
                            NUMBER_VALUES_CALIBRATON);
                    break;

                case 7:
                    TIME_FOR_CALIBRATION = (int) (cp[i].getValue() / 1E06);
                    editor.putInt("upmove.altalgo.timecalibration", TIME_FOR_CALIBRATION);
                    break;

                case 8:
                    // This field stays a float, so 6500000 becomes 6.5 instead of being truncated
                    // as the integer fields are.
                    TENDENCY_CHECK_VALUE = (float) (cp[i].getValue() / 1E06);
                    editor.putFloat("upmove.altalgo.tendencycheck", TENDENCY_CHECK_VALUE);
                    break;
            }
        }

        // commit() writes synchronously and returns whether it succeeded; if it fails, the
        // in-memory fields still hold the new values while the stored preferences keep the old
        // ones.
        if (editor.commit())
            Log.i(TAG, AltitudeConfig.class.getSimpleName() + " saved");
        else
            Log.w(TAG, AltitudeConfig.class.getSimpleName() + " could NOT be saved!");
    }
}
