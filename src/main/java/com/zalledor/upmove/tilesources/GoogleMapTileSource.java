package com.zalledor.upmove.tilesources;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Google road map tiles, addressed by x, y and zoom in the query string.
 */
public class GoogleMapTileSource extends OnlineTileSourceBase {
    static final String m_name = "Google Maps";
    static final ResourceProxy.string m_resourceId = ResourceProxy.string.unknown;
    static final int m_zoomMinLevel = 0;
    static final int m_zoomMaxLevel = 19;
    static final String m_imageFilenameEnding = ".png";
    static final String[] m_baseUrl = new String[] { "http://mt0.google.com/vt/lyrs=m", "http://mt1.google.com/vt/lyrs=m" };

    public GoogleMapTileSource(int _tileSizePixels) {
        super(m_name, m_resourceId, m_zoomMinLevel, m_zoomMaxLevel, _tileSizePixels, m_imageFilenameEnding, m_baseUrl);
    }

    @Override
    public String getTileURLString(MapTile _tile) {
        return getBaseUrl() + "&x=" + _tile.getX() + "&y=" + _tile.getY() + "&z=" + _tile.getZoomLevel();
    }
}
