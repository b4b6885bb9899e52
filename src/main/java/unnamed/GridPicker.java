/*
 * Full-screen grid for picking an emoticon. The constructor sizes cells from the largest emoticon
 * and fits as many columns and visible rows as the screen allows. pickItem polls every 200 ms for
 * a command or key, moves a cursor, and scrolls one row when the cursor leaves the visible rows.
 * It returns the chosen emoticon name, or null on exit. Each pass also runs the client's state
 * update, timeout check and invite processing while the picker is open.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GridPicker extends Canvas {
    private int firstRow = 0;
    private int columns;
    private int rows;
    private int visibleRows;
    private int cursorX = 0;
    private int cursorY = 0;
    private int cellHeight;
    private int cellWidth;
    
    private final Command selectCommand = new Command(LocaleStrings.select[App.langIndex],
                                                      Command.OK,
                                                      1);
    private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex],
                                                      Command.EXIT,
                                                      2);

    public GridPicker() {
        cellHeight = App.emoticons.maxHeight + 2;
        cellWidth = App.emoticons.maxWidth + 2;
        columns = (App.screenWidth - 2) / cellWidth;
        visibleRows = (App.screenHeight - 2) / cellHeight;
        // Rows round up: 25 emoticons in 6 columns give (25+5)/6 = 5 rows, with the last one
        // partly filled.
        rows = (App.emoticons.getUniqueCount() + columns - 1) / columns;
        setCommandListener(App.commandSource);
        addCommand(selectCommand);
        addCommand(exitCommand);
    }

    public final String pickItem() throws Exception {
        while (true) {
            Command c=App.commandSource.takePendingCommand();            
            int k=pollKey();
            // Exit returns only when requireConfirm agrees, and a run state of 0 also ends
            // picking.
            if(App.requireConfirm(c==exitCommand)){
                return null; //exit
            }
            if (App.runState.value == 0) {
                return null; //exit
            }
            if (c == selectCommand || k == FIRE) {
                // The index is row times columns plus column. The cursor moves only onto cells
                // that isValidCell accepts.
                return App.emoticons.getName(columns * cursorY + cursorX);
            }
            switch (k) {
            case UP:
                if (cursorY > 0) {
                    cursorY--;
                    if (cursorY < firstRow) {
                        firstRow--;
                    }
                    repaint();
                }
                break;
            case DOWN:
                if (cursorY < rows - 1) {
                    // Moving down into the partly filled last row is refused when the cell below
                    // lies past the last emoticon.
                    if (isValidCell(cursorX, cursorY + 1)) {
                        cursorY++;
                        if (cursorY > firstRow + visibleRows - 1) {
                            firstRow++;
                        }
                        repaint();
                    }
                }
                break;
            case LEFT:
                if (cursorX > 0) {
                    cursorX--;
                    repaint();
                }
                break;
            case RIGHT:
                if (cursorX < columns - 1) {
                    if (isValidCell(cursorX + 1, cursorY)) {
                        cursorX++;
                        repaint();
                    }
                }
                break;
            } //switch
            App.frcClient.updateState();
            App.frcClient.checkTimeouts();
            App.frcClient.processInvite();

            Thread.sleep(200);
        } //while
    } //pickItem
    /**
     * True when y*columns+x is below the emoticon count. For example, with 6 columns cell (1,4) is
     * index 25, which is invalid for 25 emoticons.
     */
    private boolean isValidCell(int x, int y) {
        int n = y * columns + x;
        if (n < App.emoticons.getUniqueCount()) {
            return true;
        }
        return false;
    }
    private volatile int lastKey=-1;
    public final synchronized void keyPressed(int n) {
        lastKey=n;
    }
    public final synchronized void keyRepeated(int x){
        lastKey=x;
    }
    /**
     * getGameAction throws for an invalid key code; that case gives 0, which matches no case in
     * pickItem.
     */
    private int safeGameAction(int k){
        int r=0;
        try{
            r=getGameAction(k);
        }catch(Exception ex){}
        return r;
    }
    // 9999 marks that no key is pending
    private synchronized int pollKey(){
        if(lastKey==9999){
            return 9999;
        }
        // Converting and marking the key consumed in one synchronized step makes each key press
        // act once.
        int k=safeGameAction(lastKey);
        lastKey=9999;
        return k;
    }

    public final void paint(Graphics g) {
        int x = 0;
        int y = 0;
        int n = columns * firstRow;
        g.setColor(0xffffff);
        g.fillRect(0, 0, App.screenWidth, App.screenHeight);
        //Draw select box:
        g.setColor(0);
        // The highlight box is 2 pixels larger than a cell and is drawn before the icons, which
        // sit 2 pixels in, so they appear on top of it.
        g.fillRect(cursorX * cellWidth,
                   (cursorY - firstRow) * cellHeight,
                   cellWidth + 2,
                   cellHeight + 2);
        //Draw icon grid:
        while (n < App.emoticons.getUniqueCount() && y < visibleRows) {
            // Drawing starts at the first index of the first visible row and stops at the emoticon
            // count or after visibleRows rows.
            App.emoticons.drawThumbnail(n, g, 2 + x * cellWidth, 2 + y * cellHeight);
            n++;
            x++;
            if (x >= columns) {
                x = 0;
                y++;
            }
        }
    }
} //GridPicker
