package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RectShape extends BoxShape
{
	public RectShape(int x, int y, int screenWidth, int screenHeight, int screenDpi, int constScreenResolution) throws Exception
	{
		super(3, "/icons/rect.png", x, y, screenWidth, screenHeight, screenDpi, constScreenResolution);
	}

	/*-------------------------------- Appearance --------------------------------*/
	public void drawAt(Graphics g, int dx, int dy)
	{
		if (state == 0)
			return;
		g.drawRect(Math.min(x, x2) + dx, Math.min(y, y2) + dy, Math.abs(x - x2), Math.abs(y - y2));
	}	
}
