/*
 * Tests UpmoveApiGateway and JsonApi against the TestServer rule's server. It covers tour files on
 * external storage, one-time banner ads, activity upload and sync when single server calls fail,
 * and plain JSON calls. A test that needs the server to fail swaps in an anonymous StandInServer
 * subclass through replace, which also points the HTTP proxy port at the new server and logs in
 * again.
 */
package com.zalledor.upmove.servergateway;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import android.content.Context;
import android.os.Environment;

import com.zalledor.upmove.asynctask.AsyncTaskProgressListener;
import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.CycloDB;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.Coordinates;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.data.api.GetActivityDataParameter;
import com.zalledor.upmove.data.api.Lap;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.parameter.GetBannerAdsParameter;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.data.parameter.UpdateShowBannerAdsParameter;
import com.zalledor.upmove.data.parameter.UploadLapCoordinatesParameter;

import standin.server.StandInServer;
import standin.server.TestServer;

@RunWith(TestServer.Runner.class)
public class UpmoveApiGatewayTest {
    @Rule public TestServer stand = new TestServer();

    private final Context app = RuntimeEnvironment.getApplication();
    private final UpmoveApiGateway gw = UpmoveApiGateway.getInstance();

    /** Puts _server in the stand-in's place, logged in as bergfex. */
    private void replace(StandInServer _server) {
        stand.server.stop();
        // The new server is assigned to stand.server, so later lines such as the member lookup in
        // the sync test reach it.
        stand.server = _server;
        _server.start();
        // The port is read only after start, and requests then reach this server through the
        // http.proxyPort system property.
        System.setProperty("http.proxyPort", String.valueOf(_server.port()));
        // The login must succeed against the new server before the test's own calls are made.
        assertTrue(gw.changeUserLogin(app, "bergfex@upmove.example", "bergfex"));
    }

    @Test
    public void aToursDataFileIsFoundByItsOwnIdOnly() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All six ids end in 3, so a lookup that matched by suffix would find the wrong file. Only
        // id 3 must match, and 7, never saved, must find nothing.
        for (int id : new int[] { 73, 53, 93, 3, 23, 13 }) {
            Track t = new Track();
            t.setId(id);
            t.setIsOwn(true);
            TrackData d = new TrackData();
            d.setTrackId(id);
            assertTrue(gw.saveTourToSd(t, d, false, app));
        }
        assertEquals(Integer.valueOf(3), gw.loadTrackdataFromSd(3, true).getTrackId());
        assertNull(gw.getTrackDataFile(7, true));
        // Own tours are stored as the id plus .uptrack.
        assertEquals("3.uptrack", gw.getTrackFile(3, true).getName());
        assertNull(gw.getTrackFile(7, true));
    }

    @Test
    public void aOneTimeAdClickedFirstInTheListIsNotShownAgain() throws IOException {
        replace(new StandInServer(0) {
            @Override
            public BannerAd[] GetBannerAds(GetBannerAdsParameter p) {
                BannerAd ad = new BannerAd();
                ad.id = 999;
                ad.onlyShowOnce = true;
                return new BannerAd[] { ad };
            }
        });
        // One ad before the click. After markOnClickBanner the one-time ad is left out whatever
        // the last constructor flag is.
        assertEquals(1, gw.getBanners(new GetBannerAdsParameter(true, "", true)).size());
        gw.markOnClickBanner(999);
        assertTrue(gw.getBanners(new GetBannerAdsParameter(true, "", true)).isEmpty());
        assertTrue(gw.getBanners(new GetBannerAdsParameter(true, "", false)).isEmpty());
    }

    @Test
    public void anActivityIsKeptWhenAnEarlierLapFailedToUpload() throws IOException {
        replace(new StandInServer(0) {
            int calls;

            @Override
            public Lap UploadLapCoordinates(UploadLapCoordinatesParameter p) {
                if (calls++ < 2) // the first lap, tried twice
                    throw new IllegalStateException("Zeitüberschreitung");
                return super.UploadLapCoordinates(p);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long now = System.currentTimeMillis();
        new CycloDB(app).insertLapProcedure(now, new FitnessData());
        Activity act = new Activity();
        act.setDate((int) (now / 1000));
        act.setActivityFitnessData(new FitnessData());
        // The first lap, with 10 points, is the one the server rejects twice. The second has 501
        // points.
        act.setLaps(new Lap[] { lap(1, 10), lap(2, 501) });
        gw.saveActivityToSd(act);
        // The upload reports failure because a lap did not arrive, and the activity saved to
        // storage stays in the list that awaits upload.
        assertFalse(gw.uploadActivity(app, act));
        assertEquals(1, gw.readActivitiesThatNeedUpload().size());
    }

    /**
     * Builds a lap of _points coordinates at one fixed position, with the fourth constructor value
     * running up from _start and the sixth from zero.
     */
    private static Lap lap(int _start, int _points) {
        Lap l = new Lap();
        l.setStartDate(_start);
        l.setLapFitnessData(new FitnessData());
        Coordinates[] c = new Coordinates[_points];
        for (int i = 0; i < _points; i++)
            c[i] = new Coordinates(47, 11, 500, _start + i, 5, i, 0);
        l.setLapCoordinates(c);
        return l;
    }

    @Test
    public void syncGoesOnPastAnActivityThatFailsToDownload() throws IOException {
        replace(new StandInServer(0) {
            @Override
            public Activity GetActivityData(GetActivityDataParameter p) {
                if (p.getActivityId() == 801)
                    throw new IllegalStateException("Zeitüberschreitung");
                return super.GetActivityData(p);
            }
        });
        for (int id = 801; id <= 802; id++) {
            Activity a = new Activity();
            a.setId(id);
            // 802 is dated 100 s before 801, and each activity's last-synced time equals its date.
            a.setDate((int) (System.currentTimeMillis() / 1000) - id * 100);
            a.setLastSynced(a.getDate());
            a.setActivityFitnessData(new FitnessData());
            stand.server.member("bergfex@upmove.example").activities.add(a);
        }
        // The sync is expected to return 2 even though 801 fails, and afterwards 802 must be in
        // CycloDB.
        assertEquals(2, gw.syncAllActivitiesData(app, new AsyncTaskProgressListener() {
            public void onProgressStart(int _total) { }

            public void onProgressUpdate(int _done) { }
        }));
        assertTrue(new CycloDB(app).containsActivity(802, null));
    }

    @Test
    public void aJsonCallThatCannotReachTheServerFails() {
        UpdateShowBannerAdsParameter p = new UpdateShowBannerAdsParameter(1, 1);
        assertTrue(JsonApi.UpdateShowBannerAds(p));
        // With the server stopped, the same call that just succeeded must return false rather than
        // throw.
        stand.server.stop();
        assertFalse(JsonApi.UpdateShowBannerAds(p));
    }

    @Test
    public void aJsonRequestGivesTheTypeAskedFor() {
        RegisterParameter p = new RegisterParameter("neu@upmove.example", 1, false, "Neuling", "geheim", "dev", 1);
        // request takes the method name, the parameters and the class to decode the reply into.
        Integer result = JsonApi.request("Register", p, Integer.class);
        assertEquals(Integer.valueOf(JsonApi.RegisterResult.SUCCESS), result);
    }
}
