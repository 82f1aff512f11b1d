/*
 * Declares an osmdroid XYTileSource for the winter base map: a fixed name, zoom levels 0 to 17,
 * PNG tiles and one base URL, with only the tile size in pixels supplied by the caller.
 */
package com.zalledor.upmove.tilesources;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Zoom levels 0 to 17 with PNG tiles. AlpsteinWinterTileOverlay is drawn over it.
 */
public class AlpsteinWinterTileSource extends XYTileSource {
    /**
     * osmdroid uses the source's name in each tile's relative file path, so this name sets where
     * the tiles are cached.
     */
    static final String m_name = "Winterkarte";
    static final ResourceProxy.string m_resourceId = ResourceProxy.string.unknown;
    static final int m_zoomMinLevel = 0;
    static final int m_zoomMaxLevel = 17;
    static final String m_imageFilenameEnding = ".png";
    static final String[] m_baseUrl = new String[] { "http://e0.oastatic.com/map/AlpsteinWinter/" };

    public AlpsteinWinterTileSource(int _tileSizePixels) {
        super(m_name, m_resourceId, m_zoomMinLevel, m_zoomMaxLevel, _tileSizePixels, m_imageFilenameEnding, m_baseUrl);
    }

}
