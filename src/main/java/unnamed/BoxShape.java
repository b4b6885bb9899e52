/*
 * Rectangle-like shape edited with arrow keys in stages held in state: state 0 moves the first
 * corner (x, y) and drags the opposite corner with it, state 1 moves only the opposite corner (x2,
 * y2), and state 2 shifts the whole box; FIRE steps to the next stage, and stages beyond 2 ignore
 * keys. The cursor follows whichever corner is moving.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

public abstract class BoxShape extends Shape
{
	/**
	 * X coordinate of the opposite corner of rectangle.
	 */
	public int x2;
	
	/**
	 * Y coordinate of the opposite corner of rectangle.
	 */
	public int y2;
	
	/**
	 * Type tag written ahead of the record; readFrom does not read it, so the stream must already
	 * be past it.
	 */
	private int kind;
	
	public BoxShape(int kind, String iconFile, int x, int y, int color, int size, int canvasWidth, int canvasHeight) throws Exception
	{
		super(x, y, color, size, iconFile, canvasWidth, canvasHeight);
		this.x2 = x;
		this.y2 = y;
		this.kind = kind;
	}

	/*--------------------------------- Interraction ---------------------------------*/
	public int moveHandle(int dir, int keyCode, boolean longPressed)
	{
		if ((state == 0) | (state == 1) | (state == 2))
		{
			int step = stepRepeat(longPressed);
			int px, py;
			
			if (state == 0)
			{
				px = x;
				py = y;
			}
			else
			{
				px = x2;
				py = y2;
			}

			changed = true;
			switch (dir)
			{
				case Canvas.LEFT:
					px = clampX(px - step);
					break;
				case Canvas.RIGHT:
					px = clampX(px + step);
					break;
				case Canvas.DOWN:
					py = clampY(py + step);
					break;
				case Canvas.UP:
					py = clampY(py - step);
					break;
				case Canvas.FIRE:
					// The branch below then runs for the new state with the unchanged old corner,
					// so FIRE itself moves nothing.
					state++;
					break;
				default:
					changed = false;
			}

			if (state == 0)
			{				
				x = px;
				y = py;
				x2 = x;
				y2 = y;
			}
			else if (state == 2)
			{
				// Move the whole box, keeping its size
				final int widthSoFar = x - x2;
				final int heightSoFar = y - y2;
				x2 = px;
				y2 = py;
				x = x2 + widthSoFar;
				y = y2 + heightSoFar;
			}
			else
			{
				x2 = px;
				y2 = py;
			}
		}
		return state;		
	}

	public int getCursorX()
	{
		if (state == 0)
			return x;
		else
			return x2;
	}
	
	public int getCursorY()
	{
		if (state == 0)
			return y;
		else
			return y2;
	}

	/*--------------------------------- Saving ---------------------------------*/
	public void writeTo(DataOutputStream dataOutputStream) throws Exception
	{
	 dataOutputStream.writeInt(kind);
	 writeBounds(dataOutputStream);
	 dataOutputStream.writeInt(x2);
	 dataOutputStream.writeInt(y2);
	}

	public void readFrom(DataInputStream dataInputStream) throws Exception
	{
		readBounds(dataInputStream);
		x2 = dataInputStream.readInt();
		y2 = dataInputStream.readInt();
	}
}
