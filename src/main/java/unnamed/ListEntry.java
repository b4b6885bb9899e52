/*
 * Gives list rows a position, a size and a selected flag. paint goes through paintList to
 * drawBackground, which fills the row's box only while the row is selected. Subclasses override
 * paintList to draw on top of that background.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Base of the rows and lists drawn on the app's canvases: length runs along the list, crossLength across it. */
public class ListEntry
{
    public int x;
    public int y;
    public int width;
    public int height;
    public int length;
    public int crossLength;
    protected boolean selected = false;

    public ListEntry()
    {
    }

    public ListEntry(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        updateLength();
        updateCrossLength();
    }

    /**
     * The constructor calls both updaters after setting the size, so length and crossLength start
     * out equal to width and height. setPosition leaves both of them unchanged.
     */
    public int updateLength()
    {
        length = width;
        return length;
    }

    public int updateCrossLength()
    {
        crossLength = height;
        return crossLength;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void paintList(Graphics g)
    {
        drawBackground(g);
    }

    public void drawBackground(Graphics g)
    {
        if (selected)
        {
            g.setColor(0xC0D8F0);
            g.fillRect(x, y, width, height);
        }
    }

    public void drawOverlay(Graphics g)
    {
    }

    public void paint(Graphics g)
    {
        paintList(g);
    }
}
