/*
 * Value key for a tile: position, zoom and type, compared field by field.
 */
package unnamed;

public final class TileKey
{
	/**
	 * X tile index.
	 */
	public int x;

	/**
	 * Y tile index.
	 */
	public int y;

	public int zoom; // 0..17

	/**
	 * 0=maps, 1=earth
	 */
	public int type;

	public String toString()
	{
		return "x=" + x + " y=" + y + " zoom=" + zoom + " type=" + type;
	}

	public int hashCode()
	{
		// Row-major index with row width MathUtil.pow(2.0, zoom); type is left out, so maps and
		// earth tiles at one spot share a hash but stay unequal.
		return (int) MathUtil.pow(2.0, zoom) * y + x;
	}

	public boolean equals(Object object)
	{
		if (!(object instanceof TileKey))
			return false;
		final TileKey tile = (TileKey) object;
		return (tile.zoom == zoom) && (tile.x == x) && (tile.y == y) && (tile.type == type);
	}

	public TileKey(int x, int y, int zoom, int type)
	{
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.type = type;
	}
}
