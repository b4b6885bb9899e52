/*
 * Holds a screen's command list as a Vector, so that two lists can be compared element by element
 * and one list can be refilled from another in place.
 */
package unnamed;

import java.util.Vector;

/** The commands a screen shows, compared and copied as a whole. */
public final class CommandList extends Vector
{
    public final boolean equalTo(CommandList other)
    {
        if (other.size() != size())
        {
            return false;
        }
        for (int i = 0; i < size(); i++)
        {
            // This compares references, not equals(), so two distinct command objects count as
            // different even when they hold the same values.
            if (elementAt(i) != other.elementAt(i))
            {
                return false;
            }
        }
        return true;
    }

    public final void assignFrom(CommandList other)
    {
        removeAllElements();
        for (int i = 0; i < other.size(); i++)
        {
            addElement(other.elementAt(i));
        }
    }
}
