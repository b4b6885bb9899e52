package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

// stores the geometry/view settings in an independent way (not
// a function of the map images currently onscreen or previously fetched).
public final class MapViewport {
	// this stores the tile and screen position that is currently drawn
	// at the center of the current screenWidth x screenHeight screen
	// viewport.
	public int tileX; // tile x coordinate in center.
	public int offsetX; // pixel x offset from left edge of tile.
	public int tileY; // tile y coordinate in center.
	public int offsetY; // pixel y offset from top edge of tile.

	// this stores the tile that is currently drawn
	// at the upper-left corner of the current screenWidth x screenHeight
	// screen viewport, and the screen position at that point as well.
	public int baseTileX; // tile x coordinate in upper-left corner.
	public int baseOffsetX; // pixel x offset from left edge of tile.
	public int baseTileY; // tile y coordinate in upper-left corner.
	public int baseOffsetY; // pixel y offset from top edge of tile.

	// this stores the current screen dimensions.
	private int screenWidth; // width in screen dimension
	private int screenHeight; // height in screen dimension

	// write this stuff out.
	public final void writeTo(DataOutputStream os) throws Exception {
		// Fields must be written in the order the stream constructor reads them. The base fields
		// are not stored; they are rebuilt on read.
		os.writeInt(screenWidth);
		os.writeInt(screenHeight);
		os.writeInt(tileX);
		os.writeInt(offsetX);
		os.writeInt(tileY);
		os.writeInt(offsetY);
	}

	// read a view record from a stream.  This is a straight binary
	// stream from writeTo.
	public MapViewport(DataInputStream is) throws Exception {
		screenWidth = is.readInt();
		screenHeight = is.readInt();
		tileX = is.readInt();
		offsetX = is.readInt();
		tileY = is.readInt();
		offsetY = is.readInt();
		recomputeBase();
	}

	// initialize the view to the specified lat, long, and zoom level.
	public MapViewport(double lat, double lon, int zoomLevel)
			throws Exception {
		TileCoordinate center = new TileCoordinate(lat, lon, zoomLevel);
		screenWidth = App.screenWidth;
		screenHeight = App.screenHeight;
		offsetX = center.offsetX;
		tileX = center.tileX;
		offsetY = center.offsetY;
		tileY = center.tileY;
		recomputeBase();
	}

	// recompute the base tile values based on the current
	// screenWidth, screenHeight, offsetX, tileX, offsetY, and tileY
	// values.
	private void recomputeBase() {
		// compute x values for base.
		baseTileX = tileX;
		// The base is the tile under the screen's upper-left corner, and baseOffsetX is the screen
		// x of that tile's left edge. Example: width 240 and offsetX 100 give 20, which is over 0,
		// so one tile back gives -236 and tileX-1.
		baseOffsetX = screenWidth / 2 - offsetX;

		// Stops at tile 0, so at the world's left edge the offset can stay positive.
		while (baseOffsetX > 0 && baseTileX > 0) {
			baseOffsetX -= TileCoordinate.tileWidth();
			--baseTileX;
		}

		// compute y values for base.
		baseTileY = tileY;
		baseOffsetY = screenHeight / 2 - offsetY;

		while (baseOffsetY > 0 && baseTileY > 0) {
			baseOffsetY -= TileCoordinate.tileHeight();
			--baseTileY;
		}
	}

	// recompute the primary tile values based on the
	// base tile values, the screen width, and the
	// screen height.
	private void updateFromBase() {
		// compute x values from base.
		int tmp = (screenWidth / 2 - baseOffsetX);
		// Inverse of recomputeBase. With base -236 and width 240, tmp is 356, which gives tileX =
		// base+1 and offsetX = 100.
		tileX = baseTileX + tmp / TileCoordinate.tileWidth();
		offsetX = tmp - (tileX - baseTileX) * TileCoordinate.tileWidth();

		// compute y values from base.
		tmp = (screenHeight / 2 - baseOffsetY);
		tileY = baseTileY + tmp / TileCoordinate.tileHeight();
		offsetY = tmp - (tileY - baseTileY) * TileCoordinate.tileHeight();
	}

	// translate the view center over by the specified dx, dy pixels.
	public final void pan(int dx, int dy) {
		// update x values.
		baseOffsetX -= dx;
		// One correction step keeps baseOffsetX in (-tileWidth, 0] only while each pan moves less
		// than a tile width.
		if (baseOffsetX <= -TileCoordinate.tileWidth()) {
			baseOffsetX += TileCoordinate.tileWidth();
			baseTileX++;
		} else if (baseOffsetX > 0) {
			baseOffsetX -= TileCoordinate.tileWidth();
			baseTileX--;
		}

		// update y values.
		baseOffsetY -= dy;
		if (baseOffsetY <= -TileCoordinate.tileHeight()) {
			baseOffsetY += TileCoordinate.tileHeight();
			baseTileY++;
		} else if (baseOffsetY > 0) {
			baseOffsetY -= TileCoordinate.tileHeight();
			baseTileY--;
		}

		updateFromBase();
	}

	// zoom in one zoom level.
	public final void zoomIn() {
		// update offset in horizontal direction.
		if (offsetX < TileCoordinate.tileWidth() / 2) {
			tileX *= 2;
			offsetX *= 2;
		} else {
			tileX = 2 * tileX + 1;
			offsetX = 2 * (offsetX - TileCoordinate.tileWidth() / 2);
		}

		// update offset in vertical direction.
		if (offsetY < TileCoordinate.tileHeight() / 2) {
			tileY *= 2;
			offsetY *= 2;
		} else {
			tileY = 2 * tileY + 1;
			offsetY = 2 * (offsetY - TileCoordinate.tileHeight() / 2);
		}
		recomputeBase();
	}

	// serialize to a string.
	public final String toString() {
		// Writes only the center tile and offsets, not the screen size or the base.
		return "tile_x_center=" + tileX + "\ntile_x_center_offset=" + offsetX
				+ "\ntile_y_center=" + tileY + "\ntile_y_center_offset="
				+ offsetY + "\n";
	}

	// zoom out one zoom level.
	public final void zoomOut() {
		// update offset in horizontal direction.
		if ((tileX % 2) == 0) {
			offsetX = offsetX / 2;
		} else {
			offsetX = TileCoordinate.tileWidth() / 2 + offsetX / 2;
		}
		tileX = tileX / 2;

		// update offset in vertical direction.
		if ((tileY % 2) == 0) {
			offsetY = offsetY / 2;
		} else {
			offsetY = TileCoordinate.tileHeight() / 2 + offsetY / 2;
		}
		tileY = tileY / 2;
		recomputeBase();
	}
}
