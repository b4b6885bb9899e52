/*
 * Named, timestamped location that can be saved to a stream and can start a MapViewport at its
 * position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Place
{
	public String name;

	public double lon;

	public double lat;

	public long time;

	public MapViewport track;
	
	public Place(String name, double lat, double lon)
	{
		this.name = name;
		this.lon = lon;
		this.lat = lat;
		time = System.currentTimeMillis();
	}

	public Place(DataInputStream dataInputStream) throws Exception
	{
	 name = dataInputStream.readUTF();
	 // Longitude is stored before latitude, the reverse of the constructor's order; writeTo must
	 // keep the same order, and track is not saved.
	 lon = dataInputStream.readDouble();
	 lat = dataInputStream.readDouble();
	 time = dataInputStream.readLong();
	}
	
	public void writeTo(DataOutputStream dataOutputStream) throws Exception
	{
	 dataOutputStream.writeUTF(name);
	 dataOutputStream.writeDouble(lon);
	 dataOutputStream.writeDouble(lat);
	 dataOutputStream.writeLong(time);
	}

	public void startTrack(int zoomLevel) throws Exception
	{
		track = new MapViewport(lat, lon, zoomLevel);
	}
	
	public void setPosition(double lat, double lon)
	{
		this.lon = lon;
		this.lat = lat;
		// Each position change restamps the time, as the constructor does.
		time = System.currentTimeMillis();
	}
}
