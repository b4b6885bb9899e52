/*
 * Fills the rectangle between a box shape's two corners, shifted by dx and dy, and draws nothing
 * while state is 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A filled rectangle. */
public final class FillRectShape extends BoxShape
{
    public FillRectShape(int x, int y, int color, int size, int canvasWidth, int canvasHeight) throws Exception
    {
        super(4, "/icons/fillrect.png", x, y, color, size, canvasWidth, canvasHeight);
    }

    public void drawAt(Graphics g, int dx, int dy)
    {
        if (state == 0)
            return;
        // Because min and abs are used, the corners may come in either order: corners (10,5) and
        // (4,9) give a 6-by-4 rectangle at (4,5).
        g.fillRect(Math.min(x, x2) + dx, Math.min(y, y2) + dy, Math.abs(x - x2), Math.abs(y - y2));
    }
}
