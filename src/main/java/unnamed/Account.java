/*
 * Holds the login details, settings, favourite messages and five recent-entry lists, and moves
 * them to and from one RMS record. load() reads the fields in exactly the order save() writes
 * them, so the two methods must change together; a record read in another order would be misread.
 * readRecord and writeRecord are store helpers that DrawingBoard also uses. needsSetup stays true
 * until a record has been loaded or saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/** The account and the user's lists, kept in one RMS record. */
public final class Account
{
    private static final String STORE = "IMHereacc";
    /**
     * Cleared by load only when a record exists, and by every save.
     */
    public boolean needsSetup = true;
    public String email = "";
    public String password = "";
    public int language = 0;
    public int network = 0;  /* 0 MSN, 1 Yahoo */
    public int unit = 0;  /* 0 km, 1 mi */
    public Vector favourites = new Vector();  /* favourite messages */
    public RecentList recentMessages = new RecentList(10, "");
    public RecentList recentSearches = new RecentList(10, "");
    public RecentList recentTo = new RecentList(10, "");
    public RecentList recentSubjects = new RecentList(10, "");
    public RecentList recentBodies = new RecentList(10, "");
    private Vector ads = new Vector();

    /** The one record of a store, or null while there is none. */
    static byte[] readRecord(String name) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try
        {
            // The store only ever holds the one record that writeRecord adds, so the first record
            // of the enumeration is that record; an empty store gives null and load keeps the
            // defaults.
            return (rs.getNumRecords() == 0) ? null : rs.enumerateRecords(null, null, false).nextRecord();
        }
        finally
        {
            // Closing in finally releases the store even when reading fails.
            rs.closeRecordStore();
        }
    }

    /** Replaces the store by one record holding data. */
    static void writeRecord(String name, byte[] data) throws Exception
    {
        try
        {
            // Deleting first makes the reopened store hold only the new record; the empty catch
            // covers the first save, when the store does not exist yet.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) { }
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try
        {
            rs.addRecord(data, 0, data.length);
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    public final void load() throws Exception
    {
        byte[] record = readRecord(STORE);
        if (record != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            email = in.readUTF();
            password = in.readUTF();
            language = in.readInt();
            network = in.readInt();
            unit = in.readInt();
            // Emptied before reading so favourites from an earlier load are not kept twice.
            favourites.removeAllElements();
            // The count prefix is the one save writes at favourites.size(), so exactly that many
            // strings follow.
            for (int n = in.readInt(); n > 0; n--)
            {
                favourites.addElement(in.readUTF());
            }
            recentMessages.readFrom(in);
            recentSearches.readFrom(in);
            recentTo.readFrom(in);
            recentSubjects.readFrom(in);
            recentBodies.readFrom(in);
            needsSetup = false;
        }
    }

    public final void save() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(email);
        out.writeUTF(password);
        out.writeInt(language);
        out.writeInt(network);
        out.writeInt(unit);
        out.writeInt(favourites.size());
        for (int i = 0; i < favourites.size(); i++)
        {
            out.writeUTF((String) favourites.elementAt(i));
        }
        recentMessages.writeTo(out, bytes, 0);
        recentSearches.writeTo(out, bytes, 0);
        recentTo.writeTo(out, bytes, 0);
        recentSubjects.writeTo(out, bytes, 0);
        recentBodies.writeTo(out, bytes, 0);
        // The whole record is replaced, not updated in place.
        writeRecord(STORE, bytes.toByteArray());
        needsSetup = false;
    }

    /** An advertisement line that the bridge sent. */
    public final void addAd(String ad)
    {
        ads.addElement(ad);
    }

    public final void clearAds()
    {
        ads.removeAllElements();
    }
}
