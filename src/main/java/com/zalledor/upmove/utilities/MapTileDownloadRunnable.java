/*
 * Downloads one map tile over HTTP and stores it as a ".tile" file under the osmdroid tile base
 * path, unless a file for that tile already exists. run() passes the constructor's values to
 * loadTile, which reads the whole response into memory and then hands it to saveTile as a byte
 * stream. saveTile creates missing parent directories through createFolderAndCheckIfExists and
 * copies the bytes to disk. Failures are logged and swallowed, so the caller gets no result either
 * way, and download, save and total times are printed to standard output.
 */
package com.zalledor.upmove.utilities;

import android.util.Log;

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

public class MapTileDownloadRunnable implements Runnable
{


	public static final String TAG = MapDownloadUtils.class.getSimpleName();
	ITileSource m_tileSource;
	MapTile m_tile;
	String m_userAgent;

	/**
	 * The values are kept in fields because run() takes no arguments.
	 */
	public MapTileDownloadRunnable(ITileSource _tileSource, MapTile _tile, String _userAgent)
	{
		m_tileSource = _tileSource;
		m_tile = _tile;
		m_userAgent = _userAgent;
	}

	@Override
	public void run()
	{
		loadTile(m_tileSource, m_tile, m_userAgent);
	}

	public void loadTile(ITileSource _tileSource, final MapTile _tile, String _userAgent)
	{
		long begin = System.currentTimeMillis();
		// A null source returns without downloading or logging anything.
		if (_tileSource == null)
			return;

		final String tileURLString;
		// The path matches the one saveTile writes, so an existing file counts as a cached tile
		// and is never downloaded again or refreshed.
		File file = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE,
				_tileSource.getTileRelativeFilenameString(_tile) + ".tile");
		if (!file.exists())
		{
			// Only online sources supply a tile URL; any other source makes this cast throw, and
			// because the cast sits before the try block that exception leaves run().
			OnlineTileSourceBase tileSource = (OnlineTileSourceBase) _tileSource;
			InputStream in = null;
			OutputStream out = null;

			try
			{

				tileURLString = tileSource.getTileURLString(_tile);

				URL url = new URL(tileURLString);


				URLConnection conn = url.openConnection();
				// The header must be set before getInputStream sends the request; URLConnection
				// rejects request properties once connected.
				conn.setRequestProperty("User-Agent", _userAgent);

				in = new BufferedInputStream(conn.getInputStream(),
						StreamUtils.IO_BUFFER_SIZE);
				// The tile is buffered in memory first, so nothing reaches disk unless the whole
				// download succeeded.
				final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				out = new BufferedOutputStream(dataStream,
						StreamUtils.IO_BUFFER_SIZE);
				StreamUtils.copy(in, out);
				// Without this flush, bytes still held in the BufferedOutputStream would be
				// missing from toByteArray().
				out.flush();
				final byte[] data = dataStream.toByteArray();
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				long downloaded = System.currentTimeMillis();
				System.out.println("DOWNLOAD: " + (downloaded - begin));
				saveTile(tileSource, _tile, byteStream);
				byteStream.reset();

				System.out.println("SAVE: " + (System.currentTimeMillis() - downloaded));

				System.out.println("GESAMT: " + (System.currentTimeMillis() - begin));

			} catch (final UnknownHostException e)
			{
				// These two cases extend IOException, so they must be caught before it; this one
				// usually means no network or no name resolution.
				Log.w(TAG, "UnknownHostException downloading MapTile: " + _tile + " : " + e);
			} catch (final FileNotFoundException e)
			{
				// An HTTP connection reports a 404 response as FileNotFoundException from
				// getInputStream.
				Log.w(TAG, "Tile not found: " + _tile + " : " + e);
			} catch (final IOException e)
			{
				Log.w(TAG, "IOException downloading MapTile: " + _tile + " : " + e);
			} catch (final Throwable e)
			{
				// Runtime exceptions and errors end here and are logged with their stack trace.
				Log.e(TAG, "Error downloading MapTile: " + _tile, e);
			} finally
			{
				// Runs on every path, so the connection's stream is released even when the copy
				// fails.
				StreamUtils.closeStream(in);
				StreamUtils.closeStream(out);

			}
		}

	}

	/**
	 * Saves the downloaded tile below the tile cache base path.
	 */
	public void saveTile(final ITileSource pTileSource, final MapTile pTile, InputStream pStream)
	{
		// Built exactly as in loadTile so the saved file is the one the existence check finds next
		// time.
		final File file = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE,
				pTileSource.getTileRelativeFilenameString(pTile) + ".tile");
		final File parent = file.getParentFile();
		// If the directory cannot be created, the tile is dropped silently.
		if (!parent.exists())
			if (!createFolderAndCheckIfExists(parent))
				return;
		BufferedOutputStream outputStream = null;
		try
		{
			// FileOutputStream truncates any existing file at this path.
			outputStream = new BufferedOutputStream(new FileOutputStream(file.getPath()),
					StreamUtils.IO_BUFFER_SIZE);
			StreamUtils.copy(pStream, outputStream);
		} catch (IOException _e)
		{
			// a truncated file would pass as a stored tile; the stream is closed below
			file.delete();
		} finally
		{
			// Null when the FileOutputStream constructor threw.
			if (outputStream != null)
				StreamUtils.closeStream(outputStream);
		}
	}

	/**
	 * mkdirs also returns false when another thread created the directory in the meantime, so
	 * after half a second existence is checked again; true means the directory can be used. An
	 * interrupt cuts the wait short and clears the thread's interrupt flag.
	 */
	private boolean createFolderAndCheckIfExists(final File pFile)
	{
		if (pFile.mkdirs() == false)
		{
			// Wait half a second and check again.
			try
			{
				Thread.sleep(500);
			} catch (InterruptedException e)
			{
				// ignore
			}
			return pFile.exists();
		}
		return true;
	}
}
