/*
 * Keeps a sketch as a list of shapes over an optional photo and renders it into canvasImage.
 * Adding or redoing a shape draws just that shape on top, while undo, a background change or clear
 * repaints the whole image from white. save and load keep the photo and shapes in one RMS record
 * through Account's helpers, and writeTo sends size, photo and each shape's state to the bridge.
 * dirty marks changes not yet saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The Snap&Sketch picture: an optional photo with shapes on top, kept in RMS and sent as a photo. */
public final class DrawingBoard implements StreamWritable
{
    private static final String STORE = "IMHeresketch";
    public final Image canvasImage;
    public boolean dirty = false;
    private final int width;
    private final int height;
    private Vector shapes = new Vector();
    /**
     * Undone shapes used as a stack: the last one undone is the first redone.
     */
    private Vector undone = new Vector();
    private byte[] background = null;
    private Image backgroundImage = null;

    public DrawingBoard(int width, int height)
    {
        this.width = width;
        this.height = height;
        canvasImage = Image.createImage(width, height);
        render();
    }

    private void render()
    {
        Graphics g = canvasImage.getGraphics();
        // The white fill wipes every earlier stroke, so render can redraw from scratch.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (backgroundImage != null)
        {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < shapes.size(); i++)
        {
            ((Shape) shapes.elementAt(i)).draw(g);
        }
    }

    public final void addShape(Shape shape)
    {
        shapes.addElement(shape);
        // A new shape drops the redo history, so redo cannot bring back shapes from before it.
        undone.removeAllElements();
        dirty = true;
        // Only the new shape is drawn, which matches a full render because it lies above all
        // earlier shapes.
        shape.draw(canvasImage.getGraphics());
    }

    public final void undoLast()
    {
        if (shapes.size() > 0)
        {
            undone.addElement(shapes.lastElement());
            shapes.removeElementAt(shapes.size() - 1);
            dirty = true;
            // A drawn shape cannot be erased from the image, so the whole picture is rendered
            // again without it.
            render();
        }
    }

    public final void redo()
    {
        if (undone.size() > 0)
        {
            Shape shape = (Shape) undone.lastElement();
            undone.removeElementAt(undone.size() - 1);
            shapes.addElement(shape);
            dirty = true;
            shape.draw(canvasImage.getGraphics());
        }
    }

    public final void clear()
    {
        shapes.removeAllElements();
        undone.removeAllElements();
        // setBackground(null) also sets dirty and renders the now empty board.
        setBackground(null);
    }

    public final void setBackground(byte[] photo)
    {
        background = photo;
        backgroundImage = (photo == null) ? null : Image.createImage(photo, 0, photo.length);
        dirty = true;
        render();
    }

    public final void save() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeBackground(out);
        out.writeInt(shapes.size());
        for (int i = 0; i < shapes.size(); i++)
        {
            ((Shape) shapes.elementAt(i)).writeTo(out);
        }
        Account.writeRecord(STORE, bytes.toByteArray());
        dirty = false;
    }

    public final void load() throws Exception
    {
        byte[] record = Account.readRecord(STORE);
        if (record != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // The length prefix written by writeBackground; 0 means there was no photo.
            byte[] photo = new byte[in.readInt()];
            in.readFully(photo);
            shapes.removeAllElements();
            for (int n = in.readInt(); n > 0; n--)
            {
                // The shape is built from its saved type number, then readFrom sets its stored
                // state.
                Shape shape = ShapeFactory.createShape(in.readInt(), 0, 0, 0, 1, width, height);
                shape.readFrom(in);
                shapes.addElement(shape);
            }
            // setBackground renders the shapes just loaded but sets dirty, so dirty is reset after
            // it.
            setBackground(photo.length == 0 ? null : photo);
            dirty = false;
        }
    }

    private void writeBackground(DataOutputStream out) throws Exception
    {
        if (background == null)
        {
            // A length of 0 tells load there is no photo.
            out.writeInt(0);
        }
        else
        {
            out.writeInt(background.length);
            out.write(background);
        }
    }

    /** The picture as the bridge renders it: size, photo, then each shape's state. */
    public final void writeTo(DataOutputStream out) throws Exception
    {
        out.writeInt(width);
        out.writeInt(height);
        writeBackground(out);
        out.writeInt(shapes.size());
        for (int i = 0; i < shapes.size(); i++)
        {
            ((Shape) shapes.elementAt(i)).writeState(out);
        }
    }
}
