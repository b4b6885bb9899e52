/*
 * Draws a filled ellipse that fills the box between the shape's two corner points, in the shape's
 * colour. While the shape's state is 0, nothing is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Filled circle panel element. */
public final class FilledCircle extends BoxShape
{
    public FilledCircle (int x, int y, int color, int size,
                         int canvasWidth, int canvasHeight) throws Exception
    {
        super (5, "/icons/fillcircle.png",
               x, y, color, size, canvasWidth, canvasHeight);
    }

    public final void draw (Graphics g)
    {
        g.setColor (color);
        drawAt (g, 0, 0);
    }

    public final void drawAt (Graphics g, int offX, int offY)
    {
        if (state == 0) return;
        // Normalises the corners so that any drag direction works: x=50 and x2=10 give a left edge
        // of 10 and a width of 40.
        int cx = Math.min (x, x2);
        int cy = Math.min (y, y2);
        g.fillArc (cx + offX, cy + offY,
                   Math.abs (x - x2), Math.abs (y - y2), 0, 360);
    }
}
