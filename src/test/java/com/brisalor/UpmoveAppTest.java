/*
 * Robolectric tests of the application start and of AltitudeConfig. One test reads the gateway
 * singleton the start left behind with nothing cached and pushes altitude values through shared
 * preferences. The other feeds a parameter container parsed with Gson and checks that a second
 * AltitudeConfig reads the stored result back.
 */
package com.brisalor;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.zalledor.upmove.AltitudeConfig;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

@RunWith(RobolectricTestRunner.class)
public class UpmoveAppTest {

    @Test
    public void startInitialisesGatewayOffline() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UpmoveApp);
        UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
        assertTrue(gw.getCurrentBasePath().endsWith("/upmove/"));
        assertNotNull(gw.getShared());
        // nothing loaded, nothing saved: the default category and its road types
        assertEquals(Constants.DEFAULT_CATEGORY, gw.getCachedCategories(RuntimeEnvironment.getApplication()).get(0));
        // Category 1 is asked for; with nothing cached, its road types are expected to be the
        // defaults, compared only by count.
        assertEquals(Constants.defaultRoadTypes().size(),
                gw.getCachedCategoryRoadTypes(RuntimeEnvironment.getApplication(), 1).size());

        // commit() writes both keys before updateAltitudeAlgorithmConfigParameter() rereads the
        // preferences. OUTLIER_GRAD_UP has no key stored, so the 20 expected for it is what the
        // reread leaves when nothing is there.
        gw.getShared().edit().putInt("upmove.altalgo.maxelevation", 17).putFloat("upmove.altalgo.tendencycheck", 4.5f).commit();
        gw.getAltitudeConfig().updateAltitudeAlgorithmConfigParameter();
        assertEquals(17, gw.getAltitudeConfig().MAXELEVATIONVALUES);
        assertEquals(4.5f, gw.getAltitudeConfig().TENDENCY_CHECK_VALUE, 0f);
        assertEquals(20, gw.getAltitudeConfig().OUTLIER_GRAD_UP);
    }

    @Test
    public void altitudeConfigTakesServerParamsAndStoresThem() {
        // Values arrive scaled by a million: 15999999 becomes 15 in an int field, truncated rather
        // than rounded, and 6500000 becomes 6.5f. Id 7 comes twice and TIME_FOR_CALIBRATION is
        // expected at 300, so the first of the two counts.
        ConfigurationParamContainer cpc = new Gson().fromJson("{\"id\":3,\"text\":\"x\",\"params\":["
                + "{\"id\":1,\"value\":15999999},{\"id\":8,\"value\":6500000},{\"id\":9,\"value\":1000000},"
                + "{\"id\":7,\"value\":300000000},{\"id\":7,\"value\":900000000}]}", ConfigurationParamContainer.class);
        AltitudeConfig config = new AltitudeConfig();
        config.updateAltitudeAlgorithmConfigParameter(cpc);
        assertEquals(15, config.MAXELEVATIONVALUES);
        assertEquals(6.5f, config.TENDENCY_CHECK_VALUE, 0f);
        assertEquals(300, config.TIME_FOR_CALIBRATION);
        // ID is static, so the container's id 3 is read through the class rather than the
        // instance.
        assertEquals(3, AltitudeConfig.ID);

        // A fresh instance updated without a container reads what the first update stored, so 15
        // and 300 carry over.
        AltitudeConfig reread = new AltitudeConfig();
        reread.updateAltitudeAlgorithmConfigParameter();
        assertEquals(15, reread.MAXELEVATIONVALUES);
        assertEquals(300, reread.TIME_FOR_CALIBRATION);
        assertEquals(2, reread.TENDENCY_UP_INEQUALITY);
    }
}
