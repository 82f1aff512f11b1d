package com.zalledor.upmove.servergateway;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;

@RunWith(RobolectricTestRunner.class)
public class UpmoveApiGatewayTest {

    @Test
    public void aToursDataFileIsFoundByItsOwnIdOnly() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UpmoveApiGateway gw = UpmoveApiGateway.getInstance();
        for (int id : new int[] { 73, 53, 93, 3, 23, 13 }) {
            Track t = new Track();
            t.setId(id);
            t.setIsOwn(true);
            TrackData d = new TrackData();
            d.setTrackId(id);
            assertTrue(gw.saveTourToSd(t, d, false, RuntimeEnvironment.getApplication()));
        }
        assertEquals(Integer.valueOf(3), gw.loadTrackdataFromSd(3, true).getTrackId());
        assertNull(gw.getTrackDataFile(7, true));
    }
}
