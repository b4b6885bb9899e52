package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Displays the conversation thread. Implements a word-wrap parser that renders
 * both plain text and short emoticon tokens as inline icons. Lines that
 * exceed the 35-line history limit are discarded from the top.
 */
public final class ChatLog extends ListEntry
{
    // ---- data ----
    public Font   font;
    /**
     * The row height fits both text and the tallest emoticon, and the offsets centre the shorter
     * one. For example, a font of 14 and icons of 18 give a row of 18, a fontYOffset of 2 and an
     * iconYOffset of 0.
     */
    private final int     lineHeight;
    private final int     fontYOffset;
    private final int     iconYOffset;
    private int     scrollOffset;
    private boolean autoScroll;
    private Vector  lines;
    /**
     * Holds 0xFFFF or 0xFFFE. Each new line starts with this sentinel, so a colour carries over
     * onto wrapped lines.
     */
    private char    currentColor;

    // parser state
    private int parsePos;
    /**
     * nextToken sets parsePos and wordEnd so that [parsePos, wordEnd) is the next word.
     */
    private int wordEnd;

    public ChatLog (int posX, int posY, int w, int h, String content) throws Exception
    {
        font         = Font.getDefaultFont();
        scrollOffset = 0;
        autoScroll   = true;
        lines        = new Vector (35);
        lineHeight   = Math.max (font.getHeight(), App.emoticons.maxHeight);

        fontYOffset  = (lineHeight - font.getHeight()) / 2;
        iconYOffset  = (lineHeight - App.emoticons.maxHeight) / 2;

        super.x      = posX;
        super.y      = posY;
        width        = w;
        height       = h;

        setText (content);
    }

    public final synchronized void reset()
    {
        scrollOffset = 0;
        autoScroll   = true;
        lines        = new Vector (35);
    }

    /**
     * Appends rather than replaces: layoutText always opens at least one new line. Emoticon text
     * becomes icon characters first.
     */
    public final synchronized void setText (String htmlContent) throws Exception
    {
        layoutText (App.emoticons.replaceEmoticons (htmlContent));
        clampScroll();
    }

    /** Begin a new line buffer, enforcing the history limit. */
    private void startLine()
    {
        StringBuffer buf = new StringBuffer();
        buf.append (currentColor);
        lines.addElement (buf);

        // When a 36th line is added, the oldest line is dropped.
        if (lines.size() > 35)
            lines.removeElementAt (0);
    }

    /**
     * mode is the x position on the current line. 3 is the left margin, so mode == 3 means the
     * line is empty and the word goes in without a leading space.
     */
    private void layoutText (String text)
    {
        currentColor = 0xFFFE;
        startLine();

        int mode = 3;
        int tok  = 0;
        wordEnd  = 0;
        parsePos = 0;

        while (true)
        {
            tok = nextToken (text);
            if (tok == 2) break;

            String word = text.substring (parsePos, wordEnd);

            if (tok == 1)
            {
                mode = 3;
                startLine();
            }

            String withSpace = (mode == 3) ? word : (" " + word);

            if (fits (withSpace, mode))
            {
                mode = appendSegment (withSpace, mode,
                        (StringBuffer) lines.lastElement());
                parsePos = wordEnd;
            }
            else if (mode == 3)
            {
                wordEnd = wrapWord (parsePos, text,
                        (StringBuffer) lines.lastElement());
                mode = 3;
                startLine();
                parsePos = wordEnd;
            }
            else
            {
                mode = 3;
                startLine();
            }
        }
    }

    /**
     * Skip whitespace, detect newlines, find the next word.
     * @return 2 = end of string, 1 = was newline, 0 = normal word boundary
     */
    private int nextToken (String text)
    {
        int result = 0;
        int p = parsePos;

        // skip whitespace
        try
        {
            while (text.charAt (p) == ' '  ||
                   text.charAt (p) == '\n' ||
                   text.charAt (p) == '\t' ||
                   text.charAt (p) == '\r')
            {
                if (text.charAt (p) == '\n' || text.charAt (p) == '\r')
                    result = 1;
                p++;
            }
        }
        catch (Exception e)
        {
            return 2;
        }

        parsePos = p;

        // find end of word
        try
        {
            while (text.charAt (p) != ' '  &&
                   text.charAt (p) != '\n' &&
                   text.charAt (p) != '\t' &&
                   text.charAt (p) != '\r')
                p++;
        }
        catch (Exception e)
        {
            p = text.length();
        }

        wordEnd = p;
        return result;
    }

    /**
     * Measure the x-position after each character of a string without drawing.
     * If lines is non-null each character is also appended to it.
     * @return final x-position after the last character
     */
    private int appendSegment (String text, int modeOrX, StringBuffer lines)
    {
        int offset = 0;
        int x      = modeOrX;

        while (offset < text.length())
        {
            char ch = text.charAt (offset);
            x = drawChar (ch, x, 0, null, false);
            if (lines != null)
                lines.append (ch);
            offset++;
        }
        return x;
    }

    /** True if the word (with optional leading space) fits on the current line. */
    private boolean fits (String word, int startX)
    {
        int endX = appendSegment (word, startX, null);
        // Keeps a 3-pixel right margin that matches the left margin of 3.
        return endX < width - 3;
    }

    /**
     * Force-wrap a word that is too long for one line.
     * Appends as many of its characters as fit on the current line.
     * @return index of the first character that did not fit
     */
    private int wrapWord (int start, String text, StringBuffer lines)
    {
        // Here modeOrX is a character index, not an x position.
        int modeOrX = start;
        int wrapX   = 3;

        while (modeOrX < text.length() && wrapX < width - 3)
        {
            char ch = text.charAt (modeOrX);
            wrapX = drawChar (ch, wrapX, 0, null, false);
            // The character that crosses the margin is neither appended nor skipped, so the
            // returned index points at it.
            if (wrapX < width - 3 && lines != null)
                lines.append (ch);
            if (wrapX < width - 3)
                modeOrX++;
        }
        return modeOrX;
    }

    /** Draw a line left-to-right at the given y offset. */
    private void drawLine (StringBuffer text, int y, Graphics g)
    {
        int drawPos = 3;
        for (int i = 0; i < text.length(); i++)
        {
            drawPos = drawChar (text.charAt (i), drawPos, y, g, true);
        }
    }

    /** Draw a line right-to-left, starting at the right edge, on the given y offset. */
    private void drawLineRight (StringBuffer text, int y, Graphics g)
    {
        // Each character is measured first and then drawn just left of the previous one, so the
        // first character ends up rightmost. Sentinels have width 0.
        int drawPos = width - 3;
        int i = 0;
        while (i < text.length())
        {
            char ch = text.charAt (i);
            drawPos -= drawChar (ch, 0, 0, null, false);
            drawChar (ch, drawPos, y, g, true);
            i++;
        }
    }

    /**
     * Render a single character (or icon token) at position (x, y).
     * Handles color-change sentinels and image-based emoticons.
     * @return x-position after the character
     */
    private int drawChar (char ch, int x, int y, Graphics g, boolean doDraw)
    {
        if (ch == 0xFFFF)
        {
            // highlight sentinel: blue text
            currentColor = 0xFFFF;
            if (g != null) g.setColor (255);
            return x;
        }

        if (ch == 0xFFFE)
        {
            // normal sentinel: black text
            currentColor = 0xFFFE;
            if (g != null) g.setColor (0);
            return x;
        }

        // Icon codes count down from 0xFFFD: 0xFFFD gives icon 0 and 0xFFFC gives icon 1.
        if (ch <= '\uFFFD' && ch >= (char) (-3 - App.emoticons.getImageCount()))
        {
            // icon token (codes just below 0xFFFE map to emoticon indices)
            char iconIdx = (char) (-ch - 1 - 2);
            x += App.emoticons.drawEmoticon (iconIdx, g,
                    x, y + iconYOffset, doDraw);
        }
        else
        {
            // normal text character
            if (doDraw)
                g.drawChar (ch, x, y + fontYOffset, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth (ch);
        }

        return x;
    }

    private synchronized void clampScroll()
    {
        if (autoScroll)
        {
            // Shows the last full page. With height 200 and a row of 18, (200-2)/18 = 11 rows, so
            // 35 lines give an offset of 24.
            scrollOffset = lines.size() - (height - 2) / lineHeight;
            if (scrollOffset < 0) scrollOffset = 0;
        }
    }

    public final synchronized void scrollToEnd()
    {
        autoScroll = true;
        clampScroll();
    }

    public final synchronized void scrollUp()
    {
        // Scrolling up stops new text from jumping the view. scrollToEnd turns following back on.
        autoScroll = false;
        scrollOffset--;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    /** Paint the visible portion of the chat log. */
    public final synchronized void paint (Graphics g)
    {
        super.paint (g);
        g.setColor (0xFFFFFF);          // clear to white
        g.fillRect (0, 0, width, height);
        g.setFont (font);

        // Rows start at y = 2, matching the 2 subtracted in clampScroll.
        int curY = 2;
        int li   = scrollOffset;

        g.setColor (0);                 // default to black

        while (curY < height && li < lines.size())
        {
            if (App.debugFlag)
                drawLineRight ((StringBuffer) lines.elementAt (li), curY, g);
            else
                drawLine      ((StringBuffer) lines.elementAt (li), curY, g);
            curY += lineHeight;
            li++;
        }
    }
}
