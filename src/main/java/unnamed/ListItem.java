/*
 * Draws one line of text in the small system font over the selection background, 2 pixels in from
 * the row's top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A text row of a list. */
public final class ListItem extends ListEntry
{
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final String text;

    public ListItem(String text)
    {
        // The row is as tall as the font plus 4, which leaves 2 pixels above and below the text.
        super(0, 0, App.screenWidth, FONT.getHeight() + 4);
        this.text = text;
    }

    public final void paintList(Graphics g)
    {
        super.paintList(g);
        g.setColor(0);
        g.setFont(FONT);
        g.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
    }
}
