/*
 * One map or satellite tile, keyed by grid position, zoom and type, whose bytes are fetched over
 * HTTP from App's host lists using URL prefixes fetched once and shared by all tiles. getImage
 * decodes the bytes lazily into a cached Image and returns a shared loading placeholder while no
 * bytes exist. writeTo saves the tile and then drops its bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapTile
{
	private int zoom; // 0..17
	private int x;
	private int y;
	private int type; // 0=maps, 1=earth
	private byte[] tileData;
	public long timestamp = 0;

	private Image image = null;
	/**
	 * Cleared once bytes are decoded or fail to decode; a placeholder returned before data arrives
	 * leaves it set, so the real image is decoded later.
	 */
	private boolean imageStale = true;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	/**
	 * Shared by all tiles and filled together by fetchPrefixes on the first fetch of either type.
	 */
	private static String mapsPrefix = null;
	private static String earthPrefix = null;

	private static Image whiteImage = null;
	private static Image placeholderImage = null;
		
	public String toString()
	{
		return "x=" + x + " y=" + y + " zoom=" + zoom + " type=" + type;	
	}

	public TileKey tileKey()
	{
		return new TileKey(x, y, zoom, type);
	}

	public MapTile() { x = 0; y = 0; zoom = 0; type = 0; }

	public MapTile(TileKey tileKey) { x = tileKey.x; y = tileKey.y; zoom = tileKey.zoom; type = tileKey.type; }

	public boolean equals(Object object)
	{
		if (!(object instanceof MapTile))
			return false;
		final MapTile tile = (MapTile) object;
		return tileKey().equals(tile.tileKey());
	}

	public void readFrom(DataInputStream inputStream) throws Exception
	{
		timestamp = inputStream.readLong();
		type = inputStream.readInt();
		zoom = inputStream.readInt();
		x = inputStream.readInt();
		y = inputStream.readInt();
		// The length prefix sizes the buffer; a saved length of 0 yields an empty array, not null.
		tileData = new byte[inputStream.readInt()];
		inputStream.readFully(tileData);
		System.out.println("loading tile " + this);
	}

	public void writeTo(DataOutputStream outputStream) throws Exception
	{
		outputStream.writeLong(timestamp);
		outputStream.writeInt(type);
		outputStream.writeInt(zoom);
		outputStream.writeInt(x);
		outputStream.writeInt(y);
		if (tileData == null)
			outputStream.writeInt(0);
		else
		{
			outputStream.writeInt(tileData.length);
			outputStream.write(tileData);
		}
		// After saving, getImage keeps returning the cached image, or the placeholder if none was
		// made.
		tileData = null;
		Runtime.getRuntime().gc();

	}
	
	private static void fetchPrefixes() throws Exception
	{
		byte[] data;
		{
			final HttpClient httpRequest = new HttpClient();
			data = httpRequest.requestWithFallback(null, "/fastmaps_server/fastmaps_server?cmd=getprefix", false, App.frc3Hosts);
		}
		final String s = new String(data);
		// The reply is split on spaces: the first token is skipped, the second is the maps prefix
		// and the third the earth prefix.
		final DelimitedTokenizer tokenizer = new DelimitedTokenizer(s, " ");
		System.out.println("s=" + s);
		tokenizer.next();
		mapsPrefix = tokenizer.next();
		System.out.println("maps_prefix=" + mapsPrefix);
		earthPrefix = tokenizer.next();
		System.out.println("earth_prefix=" + earthPrefix);		
	}

	public void fetch() throws Exception
	{
		if (type == 1)
			fetchEarth();
		else
			fetchMaps();
	}

	private void fetchMaps() throws Exception
	{		
		if (mapsPrefix == null)
			fetchPrefixes();
		System.currentTimeMillis();

		HttpClient httpRequest = new HttpClient();
		String path = "";
		try
		{
			// Zoom is sent inverted, so zoom 17 goes out as 0 and zoom 0 as 17.
			path = mapsPrefix + "&x=" + x + "&y=" + y + "&zoom=" + (17 - zoom);
			System.currentTimeMillis();
			tileData = httpRequest.requestWithFallback(null, path, true, App.mtHosts);
			System.currentTimeMillis();
		}
		catch (Exception e)
		{
			// A request failure clears the bytes and is rethrown as a localized network error; a
			// failure in fetchPrefixes propagates unchanged.
			tileData = null;
			throw new Exception(LocaleStrings.mapNetworkError[App.langIndex]);
		}
	}
	
private static String quadKey(int x, int y, int zoom)
{
  // Coordinates below 0 or not below MathUtil.intPow(2, zoom) give the literal "error".
  if ((x < 0) || (x >= MathUtil.intPow(2, zoom)) || (y < 0) || (y >= MathUtil.intPow(2, zoom)))
    return "error";
  String s1 = "";
  char[] arrayOfChar = new char[] { 'q', 'r', 't', 's' };
  for (int i = zoom; i >= 1; --i) 
  {
    // Each level, finest first, maps the low bits of y and x to a letter and prepends it: x=3,
    // y=2, zoom=2 gives 'r' then 's', so the result is "tsr".
    int j = 2 * (y % 2) + x % 2;
    s1 = arrayOfChar[j] + s1;
    x /= 2; y /= 2;
  }
  return 't' + s1;
}	
	
	private void fetchEarth() throws Exception
	{
		if (earthPrefix == null)
			fetchPrefixes();

		System.currentTimeMillis();
		final HttpClient httpRequest = new HttpClient();
		try
		{
			tileData = httpRequest.requestWithFallback(null, earthPrefix + "&t=" + quadKey(x, y, zoom), true, App.khmHosts);
		}
		catch (Exception e)
		{
			tileData = null;
			throw new Exception(LocaleStrings.mapNetworkError[App.langIndex]);
		}
	}

	public Image getImage()
	{
		// Reuse the cached image unless new bytes are waiting to be decoded.
		if ((image != null) && ((!imageStale) || (tileData == null)))
			return image;
		if (tileData == null)
			image = getPlaceholderImage();
		else
		{
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(tileData);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			try
			{
				image = Image.createImage(tileData, 0, tileData.length);
			}
			catch (Exception e)
			{
				// Undecodable bytes, including an empty array, give the shared not-available
				// image, cached like a real one.
				e.printStackTrace();
				try
				{
					dataInputStream.close();
					byteArrayInputStream.close();
				}
				catch (Exception e2) {}
				System.out.println("make white picture");
				image = getWhiteImage();
			}
			imageStale = false;
		}
		return image;
	}
	
	private static Image getWhiteImage()
	{
		// Both placeholders are rendered once, in the language active at first use, and shared by
		// all tiles.
		if (whiteImage == null)
			whiteImage = renderPlaceholder(LocaleStrings.notAvailable[App.langIndex]);
		return whiteImage;
	}

	public static Image getPlaceholderImage()
	{
		if (placeholderImage == null)
			placeholderImage = renderPlaceholder(LocaleStrings.loadingEllipsis[App.langIndex]);
		return placeholderImage;
	}

	private static Image renderPlaceholder(final String s)
	{
		final Image image = Image.createImage(TileCoordinate.tileWidth(), TileCoordinate.tileHeight());
		final Graphics graphics = image.getGraphics();

		// Fill background
		graphics.setColor(0xb4b6ba); // background
		graphics.fillRect(0, 0, TileCoordinate.tileWidth(), TileCoordinate.tileHeight());

		graphics.setColor(0x555658); // borders
		graphics.drawRect(0, 0, TileCoordinate.tileWidth(), TileCoordinate.tileHeight());

		// Draw message
		graphics.setColor(0x000000);
		graphics.setFont(font);
		graphics.drawString(s, image.getWidth() / 2, image.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);

		return image;
	}

}
