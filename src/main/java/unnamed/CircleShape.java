package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CircleShape extends BoxShape {
    public CircleShape(int x_, int y_, int x2_, int y2_, int tool_, int color_) throws Exception {
        super(2, "/icons/" + "circle.png", x_, y_, x2_, y2_, tool_, color_);
    }

    public final void drawAt(Graphics g, int ox, int oy) {
        if (state != 0) {
            g.drawArc(Math.min(x, x2) + ox, Math.min(y, y2) + oy, Math.abs(x - x2), Math.abs(y - y2), 0, 360);
        }
    }
}
