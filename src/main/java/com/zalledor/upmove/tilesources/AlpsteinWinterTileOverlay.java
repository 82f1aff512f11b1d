package com.zalledor.upmove.tilesources;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * The winter descent layer drawn over AlpsteinWinterTileSource. Tiles come from the xGradient path
 * and are cached under their own name, apart from the base map's tiles.
 */
public class AlpsteinWinterTileOverlay extends XYTileSource {
    static final String m_name = "Winterkarte-Abfahrten";
    static final ResourceProxy.string m_resourceId = ResourceProxy.string.unknown;
    static final int m_zoomMinLevel = 0;
    static final int m_zoomMaxLevel = 17;
    static final String m_imageFilenameEnding = ".png";
    static final String[] m_baseUrl = new String[] { "http://e0.oastatic.com/map/xGradient/" };

    public AlpsteinWinterTileOverlay(int _tileSizePixels) {
        super(m_name, m_resourceId, m_zoomMinLevel, m_zoomMaxLevel, _tileSizePixels, m_imageFilenameEnding, m_baseUrl);
    }
}
