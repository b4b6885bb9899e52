/*
 * Runs a full-screen drawing editor. A DrawingBoard holds the committed picture, while tool is the
 * Shape being drawn, built by ShapeFactory from the current tool id, cursor, color and brush size.
 * The key callbacks only record the last key; runLoop polls that key and the pending command every
 * 50 ms. It then changes color, size or tool, or hands the key to the tool, and commits finished
 * shapes through applyTool. paint and the key-handling block of runLoop both synchronize on the
 * canvas, so painting never overlaps a key action.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SketchCanvas extends Canvas
{
    private int canvasWidth;
    private int canvasHeight;
    private int originX;
    private int originY;
    private int cursorX;
    private int cursorY;
    private int buttonX;
    private int buttonY;
    private int dividerWidth;
    private int dividerOffsetY;
    private int buttonOffsetX;
    private int dividerOffsetX;

    private DrawingBoard board;
    /**
     * Stays null until runLoop ends through exit, select or send, and then refers to the board;
     * cancel leaves it as it was.
     */
    public DrawingBoard result = null;

    private Image dividerImage;
    private Image emptyImage;
    private Image emptyActiveImage;
    private Image pencilImage;

    private final Command selectCommand = new Command(LocaleStrings.ok[App.langIndex], Command.OK, 1);
    private final Command sendCommand = new Command(LocaleStrings.sendButton[App.langIndex], Command.OK, 1);
    private final Command photoCommand = new Command(LocaleStrings.photo[App.langIndex], Command.SCREEN, 2);
    private final Command storeCommand = new Command(LocaleStrings.storePicture[App.langIndex], Command.SCREEN, 3);
    private final Command cancelCommand = new Command(LocaleStrings.cancel[App.langIndex], Command.CANCEL, 4);
    private final Command clearCommand = new Command(LocaleStrings.clearDrawingLabel[App.langIndex], Command.SCREEN, 5);
    private final Command helpCommand = new Command(LocaleStrings.help[App.langIndex], Command.SCREEN, 6);
    private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex], Command.EXIT, 7);

    /**
     * Sixteen RGB colors cycled by key 1; index 0, black, is the starting color.
     */
    private int[] colorPalette = new int[] { 0, 0xFFFFFF, 0xC0C0C0, 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF, 0xFFFF80, 0x00FF80, 0x80FFFF, 0x8080FF, 0xFF0080, 0xFF8040, 0x804000 };

    private int colorIndex = 0;
    private int currentColor;

    /**
     * Brush widths cycled by key 2; sizeIndex 2 starts the brush at 3.
     */
    private int[] sizeOptions = new int[] { 1, 2, 3, 4, 5 };
    private int sizeIndex = 2;
    private int brushSize;

    private int toolIndex = 0;
    /**
     * Shape type ids passed to ShapeFactory, in the order key 3 cycles through them.
     */
    private int[] toolOrder = new int[] { 0, 3, 4, 2, 5, 1 };
    public Shape tool = null;

    private AppStarter listener;

    /**
     * Written by the key callbacks on the UI thread and read by runLoop, hence volatile. 9999
     * means no key, and it is also the value gameAction returns on failure.
     */
    private volatile int lastKey = 9999;
    private volatile boolean keyHeld = false;
    /**
     * Counts runLoop polls since the current key went down; both press and release reset it.
     */
    private int repeatCount = 0;

    public SketchCanvas(AppStarter _listener, boolean picRequired) throws Exception
    {
        currentColor = colorPalette[colorIndex];
        brushSize = sizeOptions[sizeIndex];
        listener = _listener;
        pencilImage = Image.createImage("/icons/pencil.png");
        loadImages();
        // Relies on loadImages having set cursorX, cursorY and the canvas size, which are all 0
        // before that call.
        tool = ShapeFactory.createShape(toolOrder[toolIndex], cursorX, cursorY, currentColor, brushSize, canvasWidth, canvasHeight);
        board = new DrawingBoard(canvasWidth, canvasHeight);
        board.load();
        addCommands(picRequired);
        setCommandListener(_listener);
        App.show(this);
    }

    /**
     * Commits the tool to the board only when its state is not 0. It then replaces the tool with a
     * fresh shape at the cursor in the current color and size, so the canvas stops editing the
     * committed object.
     */
    private void applyTool() throws Exception
    {
        if(tool.state != 0)
        {
            board.addShape(tool);
            tool = ShapeFactory.createShape(toolOrder[toolIndex], cursorX, cursorY, currentColor, brushSize, canvasWidth, canvasHeight);
        }
    }

    private void loadImages() throws Exception
    {
        cursorX = 20;
        cursorY = 20;
        emptyImage = Image.createImage("/icons/empty.png");
        emptyActiveImage = Image.createImage("/icons/empty_active.png");
        canvasWidth = App.screenWidth;
        canvasHeight = App.screenHeight;
        originX = 0;
        originY = 0;
        buttonX = 0;
        // The toolbar sits at the bottom left, one button height above the screen bottom, and
        // overlaps the drawing area, which covers the whole screen from origin 0,0.
        buttonY = App.screenHeight - emptyImage.getHeight();
        dividerImage = Image.createImage("/icons/divider_hor.png");
        dividerWidth = dividerImage.getWidth();
        dividerOffsetY = 0;
        buttonOffsetX = emptyImage.getWidth();
        dividerOffsetX = 0;
    }

    private void addCommands(boolean picRequired) throws Exception
    {
        if(picRequired)
            addCommand(sendCommand);
        else
            addCommand(selectCommand);
        addCommand(storeCommand);
        addCommand(photoCommand);
        addCommand(cancelCommand);
        addCommand(clearCommand);
        addCommand(helpCommand);
        addCommand(exitCommand);
    }

    public final void paint(Graphics g)
    {
        synchronized(this)
        {
            // Toolbar layout, with button width w and divider width d: color swatch at bx, divider
            // at bx+w, size button at bx+w+d, second divider at bx+2w+d and tool button at
            // bx+2w+2d. For example, w=20 and d=2 give x positions 0, 20, 22, 42 and 44. The
            // divider and y offsets are 0, so everything sits on one row.
            int bx = buttonX;
            int by = buttonY;
            int buttonW = emptyImage.getWidth();
            int buttonH = emptyImage.getHeight();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, App.screenWidth, App.screenHeight);
            g.clipRect(originX, originY, canvasWidth, canvasHeight);
            g.translate(originX, originY);
            g.drawImage(board.canvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            tool.draw(g);
            // Resetting the translation to 0,0 places the toolbar and cursor in screen
            // coordinates, while the board and tool above were drawn relative to the origin.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.clipRect(0, 0, App.screenWidth, App.screenHeight);
            g.drawImage(emptyImage, bx, by, Graphics.TOP | Graphics.LEFT);
            g.setColor(currentColor);
            // The swatch is inset 2 pixels and buttonW-5 wide; e.g. a 20-pixel button gives a
            // 15-pixel swatch covering x+2 to x+16.
            g.fillRect(bx + 2, by + 2, buttonW - 5, buttonH - 5);
            g.setColor(0);
            g.drawRect(bx + 2, by + 2, buttonW - 5, buttonH - 5);
            g.drawImage(dividerImage, bx + buttonOffsetX, by + dividerOffsetX,
                        Graphics.TOP | Graphics.LEFT);
            g.drawImage(emptyImage, bx + buttonOffsetX + dividerWidth, by + dividerOffsetX + dividerOffsetY,
                        Graphics.TOP | Graphics.LEFT);
            // The size bar is drawn in the black left by setColor(0) above, at the button's
            // vertical middle, with a height equal to brushSize.
            g.fillRect(bx + buttonOffsetX + dividerWidth + 2,
                       by + dividerOffsetX + dividerOffsetY + (buttonH / 2), buttonW - 5, brushSize);
            g.drawImage(dividerImage,
                        bx + buttonOffsetX + dividerWidth + buttonOffsetX,
                        by + dividerOffsetX + dividerOffsetY + dividerOffsetX,
                        Graphics.TOP | Graphics.LEFT);
            // The active background marks a tool whose state is not 0, the same test applyTool
            // uses to commit it.
            g.drawImage( (tool.state == 0 ? emptyImage : emptyActiveImage),
                        bx + buttonOffsetX + dividerWidth + buttonOffsetX + dividerWidth,
                        by + dividerOffsetX + dividerOffsetY + dividerOffsetX + dividerOffsetY,
                        Graphics.TOP | Graphics.LEFT );
            g.drawImage( tool.icon,
                        bx + buttonOffsetX + dividerWidth + buttonOffsetX + dividerWidth,
                        by + dividerOffsetX + dividerOffsetY + dividerOffsetX + dividerOffsetY,
                        Graphics.TOP | Graphics.LEFT );
            // Anchored at the bottom left, so the image's lower-left corner sits on the cursor
            // point.
            g.drawImage(pencilImage, cursorX + originX, cursorY + originY,
                        Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Runs on the UI thread; resetting repeatCount lets runLoop handle the new key on its next
     * poll.
     */
    public final void keyPressed(int keyCode)
    {
        lastKey = keyCode;
        keyHeld = false;
        repeatCount = 0;
    }

    public final void keyRepeated(int keyCode)
    {
        // keyHeld makes runLoop handle the key on every poll, flagged as a repeat, until the key
        // is released or pressed again.
        lastKey = keyCode;
        keyHeld = true;
    }

    public final void keyReleased(int keyCode)
    {
        // With 9999, runLoop stops counting polls and keyToProcess stays 9999.
        lastKey = 9999;
        keyHeld = false;
        repeatCount = 0;
    }

    /** Maps a key code to its game action, or 9999 if that fails.
     * @param keyCode  the keyCode to convert*/
    private int gameAction(int keyCode)
    {
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, such
        // as the 9999 marker, so that case yields 9999.
        int action = 9999;
        try
        {
            action = getGameAction(keyCode);
        }
        catch(Exception e)
        {
        }
        return action;
    }

    /**
     * Returns false when the user confirms exit, a help or photo screen returns false, moveHandle
     * returns -1, or runState.value is 0. Returns true on cancel, select or send. Each pass
     * handles the pending command, then the key, then client upkeep.
     */
    public final boolean runLoop() throws Exception
    {
        repaint();
        for(;;)
        {
            Command c = listener.takePendingCommand();
            if(App.requireConfirm(c == exitCommand) || App.runState.value == 0)
            {
                // On exit, the open shape is committed and the user may save a changed board
                // before it is handed back in result.
                applyTool();
                if(board.dirty && App.confirm(LocaleStrings.storePictureConfirm[App.langIndex], false))
                {
                    board.save();
                }
                lastKey = 9999;
                result = board;  /* save result */
                return false;
            }
            // Saving keeps the editor open; it happens only for a changed board and a confirmed
            // question.
            if(c == storeCommand)
            {
                applyTool();
                if(board.dirty && App.confirm(LocaleStrings.previousPictureRemoved[App.langIndex], false))
                {
                    lastKey = 9999;
                    board.save();
                }
            }
            if(c == cancelCommand)
            {
                // Cancel commits the open shape but returns without setting result.
                applyTool();
                return true;
            }
            if(c == selectCommand || c == sendCommand)
            {
                applyTool();
                if(board.dirty && App.confirm(LocaleStrings.storePictureConfirm[App.langIndex], false))
                {
                    board.save();
                }
                lastKey = 9999;
                result = board;
                return true;
            }
/* Help command: */
            if(c == helpCommand)
            {
                ConfirmForm f = new ConfirmForm(LocaleStrings.snapHelpText[App.langIndex]);
                if( !f.waitForConfirmation() )
                {
                    return false;
                }
                lastKey = 9999;
                // The help form took the display, so the canvas is shown again before drawing
                // continues.
                App.show(this);
            }
            if(c == clearCommand)
            {
                if(App.confirm(LocaleStrings.clearDrawingConfirm[App.langIndex], false))
                {
                    board.clear();
                }
                lastKey = 9999;
                repaint();
            }
            if(c == photoCommand)
            {
                CameraCanvas form = new CameraCanvas();
                // When capturePhoto returns false, the editor ends with false; otherwise any
                // non-null photo data becomes the board background.
                boolean res = form.capturePhoto();
                App.show(this);
                if(!res)
                {
                    return false;
                }
                else if(form.photoData != null)
                {
                    board.setBackground(form.photoData);
                }
                repaint();
            }
/* A held key is handled on the first poll, after ten polls, or while keyRepeated events arrive. */
            if(lastKey != 9999)
            {
                // Worked timing at 50 ms per poll: a held key is handled on poll 1, skipped on
                // polls 2 to 10, and then handled on every poll from 11 on. That is about half a
                // second after the press, unless keyRepeated events start sooner.
                repeatCount++;
            }
            int keyToProcess = 9999;
            boolean repeated = keyHeld;
            if(repeatCount == 1 || repeatCount > 10 || keyHeld)
            {
                keyToProcess = lastKey;
                if(repeatCount > 10)
                {
                    repeated = true;  /* long holds count as repeats */
                }
            }
            // Keys 1, 2, 3, 4 and 6 are consumed by the switch. Any other value, including 9999
            // when no key is due, falls to default and goes to the tool.
            boolean suppressGameAction = true;
            synchronized(this)
            {
                switch(keyToProcess)
                {
                    case Canvas.KEY_NUM1:
                                 // Wraps after the 16th color back to index 0; the open tool takes
                                 // the new color at once.
                                 colorIndex = (colorIndex + 1) % colorPalette.length;
                                 currentColor = colorPalette[colorIndex];
                                 tool.setColorAndSize(currentColor, brushSize);
                                 repaint();
                                 break;
                    case Canvas.KEY_NUM2:
                                 // After size 5, the brush returns to 1.
                                 sizeIndex = (sizeIndex + 1) % sizeOptions.length;
                                 brushSize = sizeOptions[sizeIndex];
                                 tool.setColorAndSize(currentColor, brushSize);
                                 repaint();
                                 break;
                    case Canvas.KEY_NUM3:
                                 // The open shape is committed before the tool changes, so
                                 // switching tools keeps any started shape.
                                 applyTool();
                                 toolIndex = (toolIndex + 1) % toolOrder.length;
                                 tool = ShapeFactory.createShape(toolOrder[toolIndex], cursorX, cursorY, currentColor, brushSize, canvasWidth, canvasHeight);
                                 repaint();
                                 break;
                    case Canvas.KEY_NUM4:
                                 // Committing first puts any started shape on the board before
                                 // undoLast runs.
                                 applyTool();
                                 board.undoLast();
                                 repaint();
                                 break;
                    case Canvas.KEY_NUM6:
                                 board.redo();
                                 repaint();
                                 break;
                    default: suppressGameAction = false;
                }
                int gameAction = gameAction(keyToProcess);
                if(!suppressGameAction)
                {
                    // The tool receives the raw key, its game action and the repeat flag. A result
                    // of -1 ends the editor with false and 3 commits the shape. The cursor is then
                    // copied from the tool, so the tool decides where the pencil is drawn.
                    int res = tool.moveHandle(gameAction, keyToProcess, repeated);
                    if(tool.isMovable())
                    {
                        lastKey = 9999;
                        App.show(this);
                    }
                    if(res == -1)
                    {
                        return false;
                    }
                    cursorX = tool.getCursorX();
                    cursorY = tool.getCursorY();
                    if(tool.consumeChanged())
                    {
                        repaint();
                    }
                    if(res == 3)
                    {
                        applyTool();
                    }
                }
            }
            // While logged in, the client is serviced on every pass, so network state keeps
            // updating while the editor is open.
            if( App.loggedIn )
            {
                App.frcClient.updateState();
                App.frcClient.checkTimeouts();
                App.frcClient.processInvite();
            }
            Thread.sleep(50);
        }
    }
}
