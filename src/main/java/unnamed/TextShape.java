/*
 * Text label placed with the arrow keys: FIRE in state 0 opens a text entry form and, once text is
 * given, jumps to state 2, while key 9 cycles the font size. It saves as a tagged record of
 * bounds, font size and text, and writeState instead renders the text into a 1-bit bitmap.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextShape extends Shape
{
	/**
	 * 0 selects the default font, 1 large, 2 medium and 3 small; key 9 steps through them in that
	 * order and wraps to 0.
	 */
	private int fontSize;
	
	private String text = "";
	private boolean editing = false;

	public TextShape(int x, int y, int color, int size, int canvasWidth, int canvasHeight) throws Exception
	{
		super(x, y, color, size, "/icons/text.png", canvasWidth, canvasHeight);
		fontSize = 0;
	}
	
	private static Font pickFont(int fontSize)
	{
		Font result;
		switch (fontSize)
		{
		case 1:
			result	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			break;
		case 2:
			result	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			break;
		case 3:
			result	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			break;
		default:
			result	= Font.getDefaultFont();
			break;
		}
		return result;
	}
	
	/*-------------------------------- Appearance --------------------------------*/
	public void drawAt(Graphics g, int dx, int dy)
	{
		if (state == 0)
			return;
		g.setFont(pickFont(fontSize)); 
		g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
	}

	/*--------------------------------- Interraction ---------------------------------*/
	public int moveHandle(int dir, int keyCode, boolean longPressed)
	{
		// So isMovable is true only from a FIRE in state 0 until the next call here.
		editing = false;

		int step = stepRepeat(longPressed);

		if ((state == 0) | (state == 1) | (state == 2))
		{
			changed = true;
			// Key '9' cycles through the font sizes
			if (keyCode == Canvas.KEY_NUM9)
				fontSize = (fontSize + 1) % 4;
			else
				switch (dir)
				{
				case Canvas.LEFT:
					x = clampX(x - step);
					break;
				case Canvas.RIGHT:
					x = clampX(x + step);
					break;
				case Canvas.DOWN:
					y = clampY(y + step);
					break;
				case Canvas.UP:
					y = clampY(y - step);
					break;
				case Canvas.FIRE:
					if (state == 0)
					{
						editing = true;
						SketchTextForm editForm = new SketchTextForm();
						// Starts true so that an exception in the form still leads to reading its
						// text.
						boolean backPressed = true;
						try
						{
							backPressed = editForm.waitForInput();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						if (backPressed)
						{
							// A null text keeps the shape at state 0; otherwise the text is taken
							// and the shape skips straight to state 2.
							String tmpstr = editForm.text;
							if (tmpstr == null)
								state = 0;
							else
							{
								text = tmpstr;
								state = 2;
							}
							break;
						}
						// A false result leaves the state as it was and returns -1.
						return -1;
					}					
					state++;
					break;
				default:
					changed = false;
				}
		}
		return state;		
	}

	public boolean isMovable()
	{
		return editing;
	}

	/*--------------------------------- Commands ---------------------------------*/
	public int getCursorX()
	{
		return x;
	}

	public int getCursorY()
	{
		return y;
	}

	/*--------------------------------- Saving ---------------------------------*/
	public void writeTo(DataOutputStream dataOutputStream) throws Exception
	{
	 // Tag 1 precedes the record; readFrom starts after it.
	 dataOutputStream.writeInt(1);
	 writeBounds(dataOutputStream);
	 dataOutputStream.writeInt(fontSize);
	 dataOutputStream.writeUTF(text);
	}

	public void readFrom(DataInputStream dataInputStream) throws Exception
	{
	 readBounds(dataInputStream);
	 fontSize = dataInputStream.readInt();
	 text = dataInputStream.readUTF();
	}

	public void writeState(DataOutputStream dataOutputStream) throws Exception
	{
	 dataOutputStream.writeInt(1);
	 writeBounds(dataOutputStream);

	 final Font font = pickFont(fontSize);
	 int lineWidth = font.charsWidth(text.toCharArray(), 0, text.toCharArray().length);
	 // Always adds 1 to 8 columns: 13 becomes 16, 16 becomes 24, and empty text gives 8.
	 final int imageWidth = lineWidth + (8 - (lineWidth % 8)); // Make image width a multiple of 8
	 final int imageHeight = font.getHeight();
	 final Image image = Image.createImage(imageWidth, imageHeight);
	 final Graphics graphics = image.getGraphics();
	 graphics.setColor(0xffffff);
	 graphics.fillRect(0,0,imageWidth, imageHeight);
	 graphics.setColor(0x000000);
	 graphics.setFont(font); 
	 graphics.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
	 dataOutputStream.writeInt(imageWidth);
	 dataOutputStream.writeInt(imageHeight);
	 for (int iy = 0; iy < imageHeight; iy++)
	 {
		 final int[] rgb = new int[imageWidth];
		 image.getRGB(rgb, 0, imageWidth, 0, iy, imageWidth, 1);
		 for (int ix = 0; ix < imageWidth; ix += 8)
		 {
			 // Packs 8 pixels per byte with the leftmost in the high bit; a bit is 1 when the low
			 // (blue) byte is below 128, so black text on white gives 1 bits.
			 int accu = 0x0;
			 for (int b = 0; b < 8; b++)
			 {
				 accu = accu << 1;
				 int h = rgb[ix + b];
				 h &= 0xff;
				 if (h < 128)
					 accu++;
			 }
			 // Each row contributes imageWidth / 8 bytes after the width and height ints.
			 dataOutputStream.write(accu);
		 }
	 }
	}
}
