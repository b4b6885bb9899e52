package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A drawing object of Snap&Sketch; state 0 while its first point is placed, then as each kind counts its steps. */
public abstract class Shape
{
    public int x;
    public int y;
    public int state = 0;
    public boolean changed = false;
    public int color;
    public int size;
    public Image icon;
    private final int canvasWidth;
    private final int canvasHeight;

    public Shape(int x, int y, int color, int size, String iconFile, int canvasWidth, int canvasHeight) throws Exception
    {
        this.x = x;
        this.y = y;
        this.color = color;
        this.size = size;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        // The icon is loaded as a resource. If it is missing, the constructor throws.
        icon = Image.createImage(iconFile);
    }

    /** Moves the active point for a key; returns the new state, or -1 when the user exits. */
    public abstract int moveHandle(int dir, int keyCode, boolean longPressed);

    /** Draws the shape moved by (dx, dy) in the current colour. */
    public abstract void drawAt(Graphics g, int dx, int dy);

    /** The x of the active point. */
    public abstract int getCursorX();

    /** The y of the active point. */
    public abstract int getCursorY();

    public abstract void writeTo(DataOutputStream out) throws Exception;

    public abstract void readFrom(DataInputStream in) throws Exception;

    /** What the bridge renders of this shape. */
    public void writeState(DataOutputStream out) throws Exception
    {
        writeTo(out);
    }

    public void draw(Graphics g)
    {
        g.setColor(color);
        // The shape is thickened by drawing it shifted 0 to size-1 px right and down. Size 0 draws
        // nothing; size 3 draws 6 times.
        for (int d = 0; d < size; d++)
        {
            drawAt(g, d, 0);
            drawAt(g, 0, d);
        }
    }

    public final void setColorAndSize(int color, int size)
    {
        this.color = color;
        this.size = size;
        changed = true;
    }

    public boolean isMovable()
    {
        return false;
    }

    public final boolean consumeChanged()
    {
        // This reads and clears the flag in one call, so each change is reported once.
        boolean result = changed;
        changed = false;
        return result;
    }

    protected final int stepRepeat(boolean longPressed)
    {
        // A long press moves 4 steps at a time, otherwise 1.
        return longPressed ? 4 : 1;
    }

    protected final int clampX(int value)
    {
        // This keeps a coordinate within 0 to canvasWidth-1. With a width of 176, 200 becomes 175
        // and -3 becomes 0.
        return Math.max(0, Math.min(canvasWidth - 1, value));
    }

    protected final int clampY(int value)
    {
        return Math.max(0, Math.min(canvasHeight - 1, value));
    }

    protected final void writeBounds(DataOutputStream out) throws Exception
    {
        // Five ints (20 bytes) in the order x, y, color, size, state. readBounds must read them in
        // the same order.
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(color);
        out.writeInt(size);
        out.writeInt(state);
    }

    protected final void readBounds(DataInputStream in) throws Exception
    {
        x = in.readInt();
        y = in.readInt();
        color = in.readInt();
        size = in.readInt();
        state = in.readInt();
    }
}
