package com.zalledor.upmove.tilesources;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Summer counterpart of AlpsteinWinterTileSource: zoom levels 0 to 17 with PNG tiles.
 */
public class AlpsteinTileSource extends XYTileSource {
    static final String m_name = "Wanderkarte";
    static final ResourceProxy.string m_resourceId = ResourceProxy.string.unknown;
    static final int m_zoomMinLevel = 0;
    static final int m_zoomMaxLevel = 17;
    static final String m_imageFilenameEnding = ".png";
    static final String[] m_baseUrl = new String[] { "http://e0.oastatic.com/map/Alpstein/" };

    public AlpsteinTileSource(int _tileSizePixels) {
        super(m_name, m_resourceId, m_zoomMinLevel, m_zoomMaxLevel, _tileSizePixels, m_imageFilenameEnding, m_baseUrl);
    }

}
