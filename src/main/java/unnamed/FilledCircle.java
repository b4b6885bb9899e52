package unnamed;

import javax.microedition.lcdui.Graphics;

/** Filled circle panel element. */
public final class FilledCircle extends BoxShape
{
    public FilledCircle (int x1, int y1, int x2, int y2,
                         int lineWeight, int color) throws Exception
    {
        super (5, "/icons/fillcircle.png",
               x1, y1, x2, y2, lineWeight, color);
    }

    public final void draw (Graphics g)
    {
        g.setColor (color);
        drawAt (g, 0, 0);
    }

    public final void drawAt (Graphics g, int offX, int offY)
    {
        if (state == 0) return;
        int cx = Math.min (x, x2);
        int cy = Math.min (y, y2);
        g.fillArc (cx + offX, cy + offY,
                   Math.abs (x - x2), Math.abs (y - y2), 0, 360);
    }
}
