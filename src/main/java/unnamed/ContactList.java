/*
 * Parses the bridge's login answer into a list of groups and a table of contacts keyed by e-mail.
 * Each contact lives both in the table and in one group's children, so addContact and
 * removeContact update both and set changed. parseStatus turns a three-letter status code into an
 * icon number by its position in STATES.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** The contact list of the logged-in user, built from the bridge's login answer. */
public final class ContactList
{
    private static final String STATES = "NLN BSY FLN IDL BRB AWY PHN ";
    public String index = "";
    public String checksum = "";
    public Vector groups = new Vector();
    private Hashtable contactTable = new Hashtable();
    public volatile boolean changed = false;
    public volatile boolean refreshNeeded = false;
    public volatile boolean dirty = false;

    /** The status icon (0..6, 2 offline) of a messenger status code. */
    public static int parseStatus(String code)
    {
        // Each code takes four characters in STATES, so position / 4 is the icon: "BSY" at 4 gives
        // 1, "FLN" at 8 gives 2. The length check stops partial matches: "LN" finds "LN " at 1 but
        // is rejected, giving 0, as does any unknown code.
        int i = STATES.indexOf(code + " ");
        return (i == -1 || code.length() != 3) ? 0 : i / 4;
    }

    /**
     * Reads "redirect host" (answers the host) or
     * "ok index checksum groupCount group.. contactCount (email name group status).." (answers null);
     * names are percent-encoded UTF-8.
     */
    public final String parseRedirect(String response) throws Exception
    {
        String[] words = App.splitWords(response.trim());
        // A redirect leaves groups and contacts as they were.
        if (words[0].equals("redirect"))
        {
            return words[1];
        }
        index = words[1];
        checksum = words[2];
        groups.removeAllElements();
        contactTable.clear();
        int w = 3;
        for (int n = Integer.parseInt(words[w++]); n > 0; n--)
        {
            groups.addElement(new Group(decode(words[w++])));
        }
        for (int n = Integer.parseInt(words[w++]); n > 0; n--, w += 4)
        {
            ContactItem contact = addContact(words[w], decode(words[w + 1]), Integer.parseInt(words[w + 2]));
            contact.statusIcon = parseStatus(words[w + 3]);
        }
        return null;
    }

    private static String decode(String word)
    {
        return App.fromUtf8Chars(App.unescapePercent(word));
    }

    public final Enumeration contacts()
    {
        return contactTable.elements();
    }

    public final ContactItem findContact(String email)
    {
        return (ContactItem) contactTable.get(email);
    }

    public final ContactItem addContact(String email, String name, int group)
    {
        // Makes sure one group exists; a group number past the last is put in the last group, so
        // group 5 with two groups lands in group 1.
        if (groups.size() == 0)
        {
            groups.addElement(new Group(""));
        }
        ContactItem contact = new ContactItem(email, name);
        contactTable.put(email, contact);
        ((Group) groups.elementAt(Math.min(group, groups.size() - 1))).children.addElement(contact);
        changed = true;
        return contact;
    }

    public final void removeContact(ContactItem contact)
    {
        contactTable.remove(contact.email);
        for (int i = 0; i < groups.size(); i++)
        {
            ((Group) groups.elementAt(i)).children.removeElement(contact);
        }
        changed = true;
    }
}
