/*
 * Runs MapDownloadUtils against the test server. The first test builds the cache file path of a
 * tile and has the server cut the tile's body short. It then checks that the cut tile is neither
 * reported nor kept and that the next load fetches it again. server.tiles grows by one per tile
 * request. The second test checks that the winter map and the winter overlay get different cache
 * names.
 */
package com.zalledor.upmove.utilities;

import static org.junit.Assert.*;

import com.zalledor.upmove.tilesources.AlpsteinTileSource;
import com.zalledor.upmove.tilesources.AlpsteinWinterTileOverlay;
import com.zalledor.upmove.tilesources.AlpsteinWinterTileSource;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

import standin.server.TestServer;

/** Tiles the map download stores in the tile cache, from the stand-in server. */
@RunWith(TestServer.Runner.class)
public class MapDownloadUtilsTest {
	@Rule public TestServer stand = new TestServer();

	@Test
	public void aTileCutOffMidTransferIsNotKeptAndComesWithTheNextLoad() {
		AlpsteinTileSource source = new AlpsteinTileSource(256);
		MapTile tile = new MapTile(15, 17412, 11360);
		File file = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, source.getTileRelativeFilenameString(tile) + ".tile");
		// Deleting first means no tile cached by an earlier run can make the checks pass.
		file.delete();
		stand.server.tileCut = 100;
		MapDownloadUtils.loadTile(source, tile, "upmove/android");
		assertEquals(1, stand.server.tiles.size());
		// The cut tile must not count as existing.
		assertFalse(MapDownloadUtils.exists(source, tile));

		stand.server.tileCut = 0;
		MapDownloadUtils.loadTile(source, tile, "upmove/android");
		// The second request shows that the cut tile was not taken from the cache.
		assertEquals(2, stand.server.tiles.size());
		assertTrue(file.length() > 100);
	}

	@Test
	public void theWinterOverlayIsCachedApartFromTheWinterMap() {
		MapTile tile = new MapTile(15, 17412, 11360);
		assertNotEquals(new AlpsteinWinterTileSource(256).getTileRelativeFilenameString(tile),
				new AlpsteinWinterTileOverlay(256).getTileRelativeFilenameString(tile));
	}
}
