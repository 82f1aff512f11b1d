package com.zalledor.upmove.tilesources;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Google satellite tiles, addressed like GoogleMapTileSource.
 */
public class GoogleSatelliteTileSource extends OnlineTileSourceBase {
    static final String m_name = "Google Satellite";
    static final ResourceProxy.string m_resourceId = ResourceProxy.string.unknown;
    static final int m_zoomMinLevel = 0;
    static final int m_zoomMaxLevel = 19;
    static final String m_imageFilenameEnding = ".jpg";
    static final String[] m_baseUrl = new String[] { "http://mt0.google.com/vt/lyrs=s", "http://mt1.google.com/vt/lyrs=s" };

    public GoogleSatelliteTileSource(int _tileSizePixels) {
        super(m_name, m_resourceId, m_zoomMinLevel, m_zoomMaxLevel, _tileSizePixels, m_imageFilenameEnding, m_baseUrl);
    }

    @Override
    public String getTileURLString(MapTile _tile) {
        return getBaseUrl() + "&x=" + _tile.getX() + "&y=" + _tile.getY() + "&z=" + _tile.getZoomLevel();
    }
}
