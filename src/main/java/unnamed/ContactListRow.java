package unnamed;

/** A row of the contact list: getWidth2() is 0 for a group, 1 for a contact; getHeight2() is the group state or status icon. */
public interface ContactListRow
{
    public int getHeight2();
    public int getWidth2();
}
