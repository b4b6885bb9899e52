/*
 * A contact-list row for one group, drawn as an open or closed icon followed by the name and
 * member count. State 101 shows the first of App.gpsIcons, any other state the second. The row
 * spans the screen and is as tall as the taller of font and icon plus 4.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A contact group row: state 100 closed, 101 open; children are its ContactItems. */
public final class Group extends ListEntry implements ContactListRow
{
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public final String name;
    public final Vector children = new Vector();
    public int state = 100;

    public Group(String name)
    {
        // Needs App.gpsIcons loaded before any Group is built, because its height comes from the
        // first icon.
        super(0, 0, App.screenWidth, Math.max(FONT.getHeight(), App.gpsIcons[0].getHeight()) + 4);
        this.name = name;
    }

    public final void setState(int state)
    {
        this.state = state;
    }

    public final int getState()
    {
        return state;
    }

    public final int getKind()
    {
        return 0;
    }

    public final void paintList(Graphics g)
    {
        super.paintList(g);
        g.drawImage(App.gpsIcons[state == 101 ? 0 : 1], x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.setFont(FONT);
        // For a group "Friends" with three contacts this draws "Friends (3)" just right of the
        // icon.
        g.drawString(name + " (" + children.size() + ")", x + App.gpsIcons[0].getWidth() + 3, y + 2, Graphics.TOP | Graphics.LEFT);
    }
}
