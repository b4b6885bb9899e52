/*
 * Shape of kind 2 that draws the ellipse bounded by its two stored corner points, shifted by ox
 * and oy. It draws nothing while state is 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CircleShape extends BoxShape {
    public CircleShape(int x, int y, int color, int size, int canvasWidth, int canvasHeight) throws Exception {
        super(2, "/icons/circle.png", x, y, color, size, canvasWidth, canvasHeight);
    }

    public final void drawAt(Graphics g, int ox, int oy) {
        if (state != 0) {
            g.drawArc(Math.min(x, x2) + ox, Math.min(y, y2) + oy, Math.abs(x - x2), Math.abs(y - y2), 0, 360);
        }
    }
}
