/*
 * Rectangle variant of BoxShape, saved with kind 3 and drawn as an outline between its two
 * corners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RectShape extends BoxShape
{
	public RectShape(int x, int y, int color, int size, int canvasWidth, int canvasHeight) throws Exception
	{
		super(3, "/icons/rect.png", x, y, color, size, canvasWidth, canvasHeight);
	}

	/*-------------------------------- Appearance --------------------------------*/
	public void drawAt(Graphics g, int dx, int dy)
	{
		if (state == 0)
			return;
		// Corners may be in any order: x=10 and x2=4 give left 4 and width 6.
		g.drawRect(Math.min(x, x2) + dx, Math.min(y, y2) + dy, Math.abs(x - x2), Math.abs(y - y2));
	}	
}
