// Stand-in for the Mapbox Maps SDK's style.sources.RasterSource.
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {

    private final TileSet tileSet;
    private final int tileSize;

    /**
     * Only stores the tile set and size; Mapbox hands them to its renderer to load tiles.
     */
    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
        this.tileSet = tileSet;
        this.tileSize = tileSize;
    }
}
