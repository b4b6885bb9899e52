/*
 * Checks Snap&Sketch both through the running app and by calling the drawing classes directly. The
 * first test logs in once, draws with keys, undoes and redoes, adds text, and stores the picture,
 * then reads it back from storage. It also takes a camera photo as background and clears
 * everything. The second test builds shapes by hand to check clamping, long-press steps and handle
 * stages, undo and redo, save and load, and the stream that stubs.DrawingsAccess renders. Both
 * tests use the same stored picture.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Snap&Sketch: drawing with the keys, the camera, and the drawing's rules and streams as the bridge stand-in reads them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)  /* the drawing screen starts from an empty stored picture */
public class SketchTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Midlet.login("alice@example.com", "alice123");
    }

    @AfterClass
    public static void stop()
    {
        Midlet.stop();
    }

    /**
     * Reads the board's private shape list, so the counts show undo and redo as soon as they
     * happen.
     */
    private static Vector shapes(DrawingBoard board) throws Exception
    {
        return (Vector) Midlet.field(board, "shapes");
    }

    private static void keys(int key, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
        {
            Midlet.key(key);
        }
    }

    @Test
    public void drawWithKeysAndCamera() throws Exception
    {
        Midlet.command("Snap&Sketch");
        SketchCanvas canvas = Midlet.await(SketchCanvas.class);
        DrawingBoard board = (DrawingBoard) Midlet.field(canvas, "board");
        keys(Canvas.RIGHT, 2);
        // Two RIGHT presses leave the cursor at x 22, where the line drawn next starts.
        assertEquals(22, canvas.tool.x);
        Midlet.key(Canvas.FIRE);
        keys(Canvas.DOWN, 3);
        // FIRE starts the line, three DOWN presses extend it, and the two further FIREs finish it,
        // leaving one LineShape from x 22 down to y2 23.
        Midlet.key(Canvas.FIRE);
        Midlet.key(Canvas.FIRE);
        assertEquals(1, shapes(board).size());
        LineShape line = (LineShape) shapes(board).elementAt(0);
        assertEquals(22, line.x);
        assertEquals(23, line.y2);

        Midlet.key(Canvas.KEY_NUM3);
        assertTrue(canvas.tool instanceof RectShape);
        Midlet.key(Canvas.KEY_NUM1);
        Midlet.key(Canvas.KEY_NUM2);
        // Together, NUM1 and NUM2 set the rectangle tool to white and size 4.
        assertEquals(0xFFFFFF, canvas.tool.color);
        assertEquals(4, canvas.tool.size);
        // NUM4 undoes the line, matching the help's "4: Undo", and NUM6 restores it.
        Midlet.key(Canvas.KEY_NUM4);
        assertEquals(0, shapes(board).size());
        Midlet.key(Canvas.KEY_NUM6);
        assertEquals(1, shapes(board).size());

        // Four more NUM3 presses cycle from the rectangle tool round to the text tool.
        keys(Canvas.KEY_NUM3, 4);
        assertTrue(canvas.tool instanceof TextShape);
        Midlet.key(Canvas.FIRE);
        Midlet.await(SketchTextForm.class);
        Midlet.type("Text", "Hi");
        Midlet.command("Ok");
        Midlet.await(SketchCanvas.class);
        // After NUM9, the FIRE press places the text, which makes two shapes.
        Midlet.key(Canvas.KEY_NUM9);
        Midlet.key(Canvas.FIRE);
        assertEquals(2, shapes(board).size());

        Midlet.command("Help");
        Midlet.awaitText("4: Undo");
        Midlet.command("Ok");
        Midlet.await(SketchCanvas.class);

        Midlet.command("Store picture");
        Midlet.answer(true);
        Midlet.await(SketchCanvas.class);
        // A fresh board loaded from storage must hold the two stored shapes, so the store outlives
        // the canvas.
        DrawingBoard stored = new DrawingBoard(App.screenWidth, App.screenHeight);
        stored.load();
        assertEquals(2, shapes(stored).size());

        Midlet.command("photo");
        Midlet.await(CameraCanvas.class);
        Midlet.command("Snap photo");
        Midlet.awaitText("photo snapped!");
        Midlet.await(ImageCheckForm.class);
        // Again discards the first shot and returns to the camera; only the second shot becomes
        // the background.
        Midlet.command("Again");
        Midlet.await(CameraCanvas.class);
        Midlet.command("Snap photo");
        Midlet.await(ImageCheckForm.class);
        Midlet.command("Ok");
        Midlet.await(SketchCanvas.class);
        assertNotNull(Midlet.field(board, "background"));

        Midlet.command("Clear drawing");
        Midlet.answer(true);
        // Clearing finishes after the answer, so the test polls until both the shapes and the
        // background are gone.
        Midlet.until(() -> shapes(board).size() == 0 && Midlet.field(board, "background") == null);
        Midlet.command("Cancel");
        Midlet.await(ContactListCanvas.class);
    }

    @Test
    public void shapeRulesAndStreams() throws Exception
    {
        RectShape rect = new RectShape(1, 1, 0xFF0000, 2, 100, 80);
        for (int i = 0; i < 3; i++)
        {
            rect.moveHandle(Canvas.LEFT, 0, false);
            rect.moveHandle(Canvas.UP, 0, false);
        }
        // Three single steps LEFT and UP from (1, 1) would reach -2, so a result of 0 shows the
        // clamp.
        assertEquals(0, rect.x);  /* clamped to the canvas */
        assertEquals(0, rect.y);
        assertEquals(1, rect.moveHandle(Canvas.FIRE, 0, false));
        for (int i = 0; i < 30; i++)
        {
            // Thirty presses at 4 each would move the corner 120 from 1; it stops at 99 and 79,
            // one less than the 100 by 80 canvas.
            rect.moveHandle(Canvas.RIGHT, 0, true);  /* long presses step 4 */
            rect.moveHandle(Canvas.DOWN, 0, true);
        }
        assertEquals(99, rect.x2);
        assertEquals(79, rect.y2);
        assertEquals(99, rect.getCursorX());  /* the active corner */
        assertEquals(2, rect.moveHandle(Canvas.FIRE, 0, false));
        // In the second stage, LEFT shifts both corners by one, so x2 goes from 99 to 98.
        rect.moveHandle(Canvas.LEFT, 0, false);  /* the whole box moves */
        assertEquals(98, rect.x2);
        assertEquals(99, rect.x2 - rect.x);  /* keeping its size */
        assertEquals(3, rect.moveHandle(Canvas.FIRE, 0, false));

        TextShape text = new TextShape(95, 10, 0, 1, 100, 80);
        text.moveHandle(Canvas.RIGHT, 0, true);
        text.moveHandle(Canvas.RIGHT, 0, true);
        // Two long presses from 95 would reach 103, so the text is clamped at 99.
        assertEquals(99, text.x);

        DrawingBoard board = new DrawingBoard(100, 80);
        board.addShape(rect);
        board.addShape(new FillRectShape(5, 5, 0x00FF00, 1, 100, 80));
        // Undo removes the fill, redo restores it, and undo removes it again. Adding the circle
        // then empties the redo history, so the board ends with the rectangle and the circle.
        board.undoLast();
        board.redo();
        board.undoLast();
        board.addShape(new CircleShape(10, 10, 0x0000FF, 1, 100, 80));
        board.redo();  /* nothing to redo after a new shape */
        assertEquals(2, shapes(board).size());
        assertTrue(board.dirty);
        // This save overwrites the stored picture that the first test expects to start empty,
        // which is why the test order is fixed.
        board.save();
        DrawingBoard loaded = new DrawingBoard(100, 80);
        loaded.load();
        assertEquals(2, shapes(loaded).size());
        assertTrue(shapes(loaded).elementAt(1) instanceof CircleShape);
        assertEquals(98, ((RectShape) shapes(loaded).elementAt(0)).x2);

        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        board.writeTo(new DataOutputStream(photo));
        // The bytes are what a photo upload sends, and stubs.DrawingsAccess turns them into the
        // image checked below.
        BufferedImage rendered = stubs.DrawingsAccess.render(photo.toByteArray());
        assertEquals(100, rendered.getWidth());
        assertEquals(0x0000FF, rendered.getRGB(10, 10) & 0xFFFFFF);  /* the circle's outline */
    }
}
