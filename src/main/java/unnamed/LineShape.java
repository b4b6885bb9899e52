/*
 * Shape of kind 0 that draws a straight line between its two stored points, shifted by ox and oy,
 * and draws nothing while state is 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineShape extends BoxShape {
    public LineShape(int x, int y, int color, int size, int canvasWidth, int canvasHeight) throws Exception {
        super(0, "/icons/line.png", x, y, color, size, canvasWidth, canvasHeight);
    }

    public final void drawAt(Graphics g, int ox, int oy) {
        if (state == 0) {
            return;
        }
        g.drawLine(x + ox, y + oy, x2 + ox, y2 + oy);
    }
}
