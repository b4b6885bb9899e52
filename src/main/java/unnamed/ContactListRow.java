package unnamed;

/** A row of the contact list: getKind() is 0 for a group, 1 for a contact; getState() is the group state or status icon. */
public interface ContactListRow
{
    public int getState();
    /**
     * Callers cast on this value: 0 to Group, 1 to ContactItem.
     */
    public int getKind();
}
