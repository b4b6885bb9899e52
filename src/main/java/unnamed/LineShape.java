package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LineShape extends BoxShape {
    public LineShape(int x_, int y_, int x2_, int y2_, int tool_, int color_) throws Exception {
        super(0, "/icons/" + "line.png", x_, y_, x2_, y2_, tool_, color_);
    }

    public final void drawAt(Graphics g, int ox, int oy) {
        if (state == 0) {
            return;
        }
        g.drawLine(x + ox, y + oy, x2 + ox, y2 + oy);
    }
}
