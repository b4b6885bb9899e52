package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** An empty Canvas whose size tells the app how large the screen is. */
public final class ProbeCanvas extends Canvas
{
    protected void paint(Graphics g)
    {
    }
}
