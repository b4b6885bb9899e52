package unnamed;

// A TileCoordinate is a struct that specifies the column index and row index
// of a tile, and the offset within the tile.
public final class TileCoordinate {
	// x tile index
	public int tileX;

	// offset within tile (horiz pixel)
	public int offsetX;

	// y tile index
	public int tileY;

	// offset within tile (vert pixel)
	public int offsetY;

	// convert tile y to latitude
	public static double tileToLatitude(int row, int offset, int zoom) {
		double pi = Math.PI;
		double scale = MathUtil.pow(2, zoom);
		double tmp;
		// Rows run from 1.0 at the top edge to -1.0 at the bottom. The next steps compute tanh and
		// then asin, which gives the latitude. Row 0, offset 0, zoom 0 gives about 85.05 degrees.
		tmp = 1.0 - 2.0 * (row + (double) offset / tileHeight()) / scale;
		tmp = MathUtil.exp(2.0 * (pi * tmp));
		tmp = (tmp - 1.0) / (tmp + 1.0);
		tmp = MathUtil.atan(tmp / Math.sqrt(1.0 - (tmp * tmp)));
		return 180.0 * tmp / pi;
	}

	// convert tile x to longitude
	public static double tileToLongitude(int col, int offset, int zoom) {
		double scale = MathUtil.pow(2, zoom);
		double tmp;
		tmp = col + (double) offset / tileWidth();
		// Example: col 1, offset 0, zoom 1 gives 360*0.5-180 = 0 degrees.
		tmp = 360.0 * (tmp / scale) - 180.0;
		return tmp;
	}

	// convert (latitude, longitude) pair to a tile coordinate object
	// with the specified zoom level.
	public TileCoordinate(double lat, double lon, int zoom)
			throws Exception {
		// compute the three variables that determine the tile x and y
		// tile numbers and the offsets within each tile.
		double raw_tile_x = ((180.0 + lon) / (360.0 / MathUtil.pow(2, zoom)));
		double tile_x = Math.floor(raw_tile_x);
		offsetX = (int) ((raw_tile_x - tile_x) * tileWidth());
		tileX = (int) tile_x;

		double lat_rad, merc_n;
		double pi = Math.PI;
		double ytile;
		double scaleFactor = MathUtil.pow(2, zoom);

		// handle pole transformations properly
		if (lat > 90) {
			lat -= 180;
		}
		if (lat < -90) {
			lat += 180;
		}

		lat_rad = (pi * lat) / 180.0;
		merc_n = MathUtil.ln((1.0 + Math.sin(lat_rad)) / (1.0 - Math.sin(lat_rad)));
		// merc_n is twice the Mercator y, hence the 0.5. Latitude 0 gives ytile = scale/2, the
		// middle row.
		ytile = (1.0 - (0.5 * merc_n / pi)) / 2.0 * scaleFactor;
		double tile_y = Math.floor(ytile);
		offsetY = (int) ((ytile - tile_y) * tileHeight());
		tileY = (int) tile_y;

		System.out.println("zoom=" + zoom);
	}

	// the maximum number of tiles in a side of the world
	// along the x axis.
	public static int tilesPerSideX(int zoom) {
		return (int) MathUtil.pow(2, zoom);
	}

	// the maximum number of tiles in a side of the world
	// along the y axis.  
	public static int tilesPerSideY(int zoom) {
		return (int) MathUtil.pow(2, zoom);
	}

	// tile width in pixels
	public static int tileWidth() {
		return 256;
	}

	// tile height in pixels
	public static int tileHeight() {
		return 256;
	}
}
