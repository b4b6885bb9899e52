/*
 * Bounded list of distinct strings kept in sorted order, with each entry's insertion time in a
 * parallel vector. Adding beyond maxSize drops the entry with the earliest time, and the default
 * value is added again whenever the list is created, cleared or loaded empty. writeTo keeps only
 * the entries that fit a byte budget.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class RecentList
{
	private Vector names = new Vector();
	private Vector times = new Vector();
	private int maxSize;
	private String defaultValue;

	public RecentList(int maxSize, String defaultValue)
	{
		this.maxSize = maxSize;
		this.defaultValue = defaultValue;
		add(defaultValue);
	}
	
	public void clear()
	{
		names.removeAllElements();
		times.removeAllElements();
		add(defaultValue);
	}
	
	public int size()
	{
		return names.size();
	}
	
	public String get(int index)
	{
		return (String) names.elementAt(index);
	}

	public void add(String newValue)
	{
		insertSorted(newValue);
		if (names.size() > maxSize)
			evictOldest();
	}

	private void insertSorted(String newValue)
	{
		int i;
		for (i = 0; i < names.size(); i++)
		{
			String name = (String) names.elementAt(i);
			// A duplicate is ignored and keeps its original time.
			if (newValue.compareTo(name) == 0) return;
			if (newValue.compareTo(name) < 0) break;
		}
		names.insertElementAt(newValue, i);
		long time = System.currentTimeMillis();
		times.insertElementAt(new Long(time), i);
	}

	private void evictOldest()
	{
		long oldest = ((Long) times.elementAt(0)).longValue();
		int io = 0;
		// Strict comparison keeps the first of equally old entries as the one evicted.
		for (int i = 0; i < times.size(); i++)
		{
			long l = ((Long) times.elementAt(i)).longValue();
			if (l < oldest)
			{
				oldest = l;
				io = i;
			}
		}
		names.removeElementAt(io);
		times.removeElementAt(io);
	}
	
	public int readFrom(DataInputStream inputStream) throws Exception
	{
		names.removeAllElements();
		times.removeAllElements();
		int size = inputStream.readInt();
		for (int i = 0; i < size; i++)
		{
			// Entries are taken in stream order without re-sorting.
			names.addElement(inputStream.readUTF());
			times.addElement(new Long(inputStream.readLong()));
		}
		if (size == 0)
			add(defaultValue);
		return size;
	}
	
	public void writeTo(DataOutputStream outputStream, ByteArrayOutputStream byteStream, int settingsMaxSize) throws Exception
	{
		// the entries that fit are gathered first, so that the count written ahead of them is theirs
		ByteArrayOutputStream entryBytes = new ByteArrayOutputStream();
		DataOutputStream entries = new DataOutputStream(entryBytes);
		int written = 0;
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String) names.elementAt(i);
			long time = ((Long) times.elementAt(i)).longValue();
			// Zero means no limit; otherwise the estimate adds the bytes already in byteStream,
			// the count int, the kept entries, and 4 plus 4 bytes per character for this name, so
			// with 50 bytes used and nothing kept, "abc" needs 70 against the limit. A name that
			// does not fit is skipped and later ones are still tried.
			if ((settingsMaxSize == 0) || (byteStream.toByteArray().length + 4 + entryBytes.size() + 4 + name.length() * 4 < settingsMaxSize))
			{
				entries.writeUTF(name);
				entries.writeLong(time);
				written++;
			}
		}
		outputStream.writeInt(written);
		outputStream.write(entryBytes.toByteArray());
	}
}
