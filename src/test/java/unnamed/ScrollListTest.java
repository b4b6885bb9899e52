package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The scrolling list under the contact list and menus: a row taller than the view, an insert into an empty list. */
public class ScrollListTest
{
    @Test(timeout = 5000)
    public void rowTallerThanViewAndEmptyInsert() throws Exception
    {
        ScrollList list = new ScrollList(false, 100);
        // At 200 high against a view of 100 this row cannot fit, so the checks below hold
        // firstVisible on it, showing it from its top.
        ListEntry tall = new ListEntry(0, 0, 10, 200);
        list.addItem(new ListEntry(0, 0, 10, 20));
        list.addItem(tall);
        list.addItem(new ListEntry(0, 0, 10, 20));
        list.selectNext();  /* onto the tall row: it is shown from its top */
        assertEquals(1, Midlet.field(list, "firstVisible"));
        list.selectNext();
        list.selectPrevious();  /* back onto it */
        assertEquals(1, Midlet.field(list, "firstVisible"));
        assertSame(tall, list.getSelectedItem());

        // With nothing selected, an insert after the selection must still leave the new entry
        // selected.
        ScrollList empty = new ScrollList(false, 100);
        empty.insertAfterSelected(tall);
        assertSame(tall, empty.getSelectedItem());
    }
}
