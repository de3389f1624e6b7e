/*
 * Shared tile math for WMS providers: getBoundingBox turns map tile indices into the projected box
 * a server request needs.
 */
package pt.aldalor.nature_benefits.map.historyMap;

import com.google.android.gms.maps.model.UrlTileProvider;

/**
 * A tile provider for a WMS server: subclasses build each tile's URL from its bounding box.
 */
public abstract class WMSTileProvider extends UrlTileProvider {
    // Half the side of the Web Mercator square, in metres.
    private static final double ORIGIN_SHIFT = 20037508.342789244;

    public WMSTileProvider(int width, int height) {
        super(width, height);
    }

    /**
     * The tile at x (from the west) and y (from the north) at this zoom, as {minX, maxX, minY, maxY}
     * in EPSG:3857 metres.
     */
    protected double[] getBoundingBox(int x, int y, int zoom) {
        // Example: at zoom 1 a tile is 20037508.34 m wide, so tile (1, 0) spans x 0 to 20037508.34
        // and y 0 to 20037508.34.
        double tileSize = 2 * ORIGIN_SHIFT / Math.pow(2, zoom);
        double minX = -ORIGIN_SHIFT + x * tileSize;
        double maxY = ORIGIN_SHIFT - y * tileSize;
        return new double[]{minX, minX + tileSize, maxY - tileSize, maxY};
    }
}
