package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Place
{
	public String name;

	public double lat;

	public double lon;

	public long time;

	public MapViewport track;
	
	public Place(String name, double lon, double lat)
	{
		this.name = name;
		this.lat = lat;
		this.lon = lon;
		time = System.currentTimeMillis();
	}

	public Place(DataInputStream dataInputStream) throws Exception
	{
	 name = dataInputStream.readUTF();
	 lat = dataInputStream.readDouble();
	 lon = dataInputStream.readDouble();
	 time = dataInputStream.readLong();
	}
	
	public void writeTo(DataOutputStream dataOutputStream) throws Exception
	{
	 dataOutputStream.writeUTF(name);
	 dataOutputStream.writeDouble(lat);
	 dataOutputStream.writeDouble(lon);
	 dataOutputStream.writeLong(time);
	}

	public void startTrack(int mapMode) throws Exception
	{
		track = new MapViewport(lon, lat, mapMode);
	}
	
	public void setPosition(double lon, double lat)
	{
		this.lat = lat;
		this.lon = lon;
		time = System.currentTimeMillis();
	}
}
