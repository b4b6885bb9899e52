/*
 * Checks TileCoordinate's degree-to-tile conversion in both hemispheres, and MapViewport's panning
 * across 256-pixel tile edges and its zoom round trip.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map's coordinate maths: degrees to tiles and back, panning across tile edges, zooming in and out. */
public class TileMathTest
{
    @Test
    public void degreesToTileAndBack() throws Exception
    {
        // At zoom 10 there are 1024 tiles across, so x = (-73.98307 + 180) / 360 * 1024 ≈ 301.56,
        // which truncates to 301.
        TileCoordinate c = new TileCoordinate(40.763191, -73.983070, 10);
        assertEquals(301, c.tileX);
        assertEquals(384, c.tileY);
        assertEquals(40.763191, TileCoordinate.tileToLatitude(c.tileY, c.offsetY, 10), 0.01);
        assertEquals(-73.983070, TileCoordinate.tileToLongitude(c.tileX, c.offsetX, 10), 0.01);
        // At zoom 4 there are 16 tiles across, so x = (151.2093 + 180) / 360 * 16 ≈ 14.72, which
        // gives 14.
        TileCoordinate south = new TileCoordinate(-33.8688, 151.2093, 4);
        assertEquals(14, south.tileX);
        assertEquals(9, south.tileY);
    }

    @Test
    public void panCarriesAcrossTileEdgesAndZoomReturns() throws Exception
    {
        App.screenWidth = 176;
        App.screenHeight = 208;
        MapViewport view = new MapViewport(40.763191, -73.983070, 10);
        int tileX = view.tileX;
        int offsetX = view.offsetX;
        view.pan(256 - offsetX, 0);  /* exactly onto the next tile's left edge */
        assertEquals(tileX + 1, view.tileX);
        assertEquals(0, view.offsetX);
        // A one-pixel step left from offset 0 moves back a tile and wraps to offset 255.
        view.pan(-1, 0);
        assertEquals(tileX, view.tileX);
        assertEquals(255, view.offsetX);
        // From offset 255, this moves to 255 + 1 - 256 + offsetX = offsetX, the starting point.
        view.pan(1 - 256 + offsetX, 0);
        int tileY = view.tileY;
        int offsetY = view.offsetY;
        view.zoomIn();
        // Zooming in doubles the tile index, plus one when the point lies in the right half of its
        // tile.
        assertEquals(2 * tileX + (offsetX < 128 ? 0 : 1), view.tileX);
        view.zoomOut();
        assertEquals(tileX, view.tileX);
        // A tolerance of one pixel allows for rounding lost across the zoom in and out.
        assertEquals(offsetX, view.offsetX, 1);
        assertEquals(tileY, view.tileY);
        assertEquals(offsetY, view.offsetY, 1);
    }
}
