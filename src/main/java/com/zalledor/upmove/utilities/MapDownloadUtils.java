/*
 * Downloads one osmdroid map tile over HTTP and writes it as a ".tile" file under osmdroid's
 * TILE_PATH_BASE, at the source's relative tile path. loadTile skips tiles already on disk,
 * fetches with a shared OkHttpClient and streams the body into saveTile. loadTileOld fetches
 * through URLConnection, holds the whole tile in memory, passes it to saveTileOld and prints
 * timings. Both save paths first create missing parent folders through assertFolderStructure, and
 * both delete a partly written file so that exists() never counts it as a stored tile.
 */
package com.zalledor.upmove.utilities;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * A simple class that downloads a specified tile and store it to the filesystem
 *
 */
public final class MapDownloadUtils {

	public static final String TAG = MapDownloadUtils.class.getSimpleName();
	
	/**
	 * One client serves every loadTile call, so its connection pool is reused from tile to tile.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	private MapDownloadUtils() {
	}

    public static final boolean exists(final ITileSource _tls, final MapTile _mapTile) {
        // The path must match the one saveTile writes, or stored tiles would be downloaded again.
        File file = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, _tls.getTileRelativeFilenameString(_mapTile) + ".tile");

        return file.exists();
    }

    public static final void loadTile(final ITileSource _tls, final MapTile _mapTile, final String _userAgent) {
        // Null arguments or a tile file already on disk end the call before any request is made.
        if(_tls == null || _mapTile == null || exists(_tls, _mapTile)) {
            return;
        }
        final OnlineTileSourceBase tls = (OnlineTileSourceBase) _tls;
        Request request = new Request.Builder()
                .url(tls.getTileURLString(_mapTile))
                .header("User-Agent", _userAgent)
                .build();

        Response response = null;
        try {
            // execute() is synchronous and blocks the calling thread until a response or an
            // IOException arrives; on an IOException response stays null.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any status outside 200 to 299, such as 404, returns without creating a file, so no error
        // page is stored as a tile.
        if(response == null || !response.isSuccessful()) {
            return;
        }
        try {
            // The body goes straight from the network to disk in IO_BUFFER_SIZE chunks rather than
            // being held in memory first.
            InputStream tileIn = response.body().byteStream();
            saveTile(tls, _mapTile, tileIn);
            tileIn.close();
        } catch (IOException e) { /* this can be ignored */ }
    }

	/**
	 * Downloads the tile through a URLConnection, buffers it in memory, stores it
	 * and prints the time needed for download and saving.
	 */
	public static final void loadTileOld(final ITileSource _tls, final MapTile _mapTile, final String _userAgent) {
        final long begin = System.currentTimeMillis();
        // zwischenstand marks the end of the download. If an exception is thrown before it is
        // updated, it stays at the start time, so download reads about 0 ms and save takes the
        // whole elapsed time.
        long zwischenstand = System.currentTimeMillis();
		InputStream tileIn = null;
		OutputStream tileOut = null;
		final OnlineTileSourceBase tls = (OnlineTileSourceBase) _tls;
		try {
			final String tileUrl = tls.getTileURLString(_mapTile);
			final URL url = new URL(tileUrl);
			final URLConnection c = url.openConnection();
			c.setRequestProperty("User-Agent", _userAgent);

			tileIn = new BufferedInputStream(c.getInputStream(), StreamUtils.IO_BUFFER_SIZE);
			final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			tileOut = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);

			StreamUtils.copy(tileIn, tileOut);
			tileOut.flush();
            // The whole tile is in memory at this point, so saving starts only after the download
            // has fully finished.
            final byte[] data = dataStream.toByteArray();
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            zwischenstand = System.currentTimeMillis();
			MapDownloadUtils.saveTileOld(_tls, _mapTile, byteStream);
            byteStream.reset();
		} catch (final UnknownHostException e) {
			// UnknownHostException and FileNotFoundException are subclasses of IOException, so
			// they must be caught before it. Throwable then catches everything else and logs it at
			// error level.
			Log.w(TAG, "UnknownHostException downloading MapTile: " + _mapTile + " : " + e);
		} catch (final FileNotFoundException e) {
			Log.w(TAG, "Tile not found: " + _mapTile + " : " + e);
		} catch (final IOException e) {
			Log.w(TAG, "IOException downloading MapTile: " + _mapTile + " : " + e);
		} catch (final Throwable e) {
			Log.e(TAG, "Error downloading MapTile: " + _mapTile, e);
		} finally {
			StreamUtils.closeStream(tileIn);
			StreamUtils.closeStream(tileOut);
		}
        final long ende = System.currentTimeMillis();

        // If the download ends 120 ms after begin and saving ends at 150 ms, the line prints
        // GESAMT 150, SAVE 30 and DOWNLOAD 120.
        long gesamt = ende - begin;
        long save = ende - zwischenstand;
        long download = zwischenstand - begin;
        System.out.println("GESAMT: "+gesamt+"ms SAVE: "+save+"ms DOWNLOAD: "+download+"ms");
	}

	/**
	 * Checks if the parent folder for a tile exists and creates it otherwise
	 */
	private static final boolean assertFolderStructure(final File pTile) {
		final File parent = pTile.getParentFile();
		// Because of the short-circuit, mkdirs is attempted only when the parent folder is
		// missing.
		return parent.exists() || createFolderAndCheckIfExists(parent);
	}

	private static final void saveTile(final ITileSource _tls, final MapTile _mapTile, final InputStream _is) {
		final File file = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, _tls.getTileRelativeFilenameString(_mapTile) + ".tile");
		if (MapDownloadUtils.assertFolderStructure(file)) {
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (out == null) {
                return;
            }
            byte[] buffer = new byte[StreamUtils.IO_BUFFER_SIZE];
            int len;
            // complete becomes true only after read returns -1, so a stream that breaks off part
            // way leaves it false.
            boolean complete = false;
            try {
                while ((len = _is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                complete = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close may have lost bytes still held in the buffer, so the file is
                    // treated as incomplete and deleted.
                    complete = false;
                }
            }
            // A copy that broke off leaves a truncated file, which exists() would take for a stored tile.
            if (!complete) {
                file.delete();
            }
		}

	}

	private static void saveTileOld(final ITileSource _tls, final MapTile _mapTile, final InputStream _is) {
		final File file = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, _tls.getTileRelativeFilenameString(_mapTile) + ".tile");
		if (MapDownloadUtils.assertFolderStructure(file)) {
            BufferedOutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(file.getPath()), StreamUtils.IO_BUFFER_SIZE);

				StreamUtils.copy(_is, os);
			} catch (final IOException e) {
				// a truncated file would pass as a stored tile
				file.delete();
			} finally {
                if(os != null) {
                    StreamUtils.closeStream(os);
                }
			}

		}

	}

	private static final boolean createFolderAndCheckIfExists(final File pFile) {
		// mkdirs returns false both on failure and when the folder already exists, for example if
		// another thread has just created it. Waiting 500 ms and then checking exists() accepts
		// that case.
		if (pFile.mkdirs()) {
			return true;
		}
		try {
			Thread.sleep(500);
		} catch (final InterruptedException ignore) {
		}
		return pFile.exists();
	}

}
