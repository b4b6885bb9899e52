/*
 * Full-screen menu listing the strings of a RecentList in a ScrollList. The constructor builds the
 * list and shows the screen. waitForChoice polls every 200 ms and returns 0 for exit or run state
 * 0, 1 for cancel, or 2 after storing the selected index for getChosenText. Key presses arrive on
 * the UI thread, are held in lastKey, and are consumed once by pollKey.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ItemMenuScreen extends Canvas {
    private int width;
    private int height;
    private ScrollList list;
    private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex],
                                                    Command.EXIT,
                                                    5);
    private final Command backCommand = new Command(LocaleStrings.cancel[App.langIndex],
                                                    Command.CANCEL,
                                                    4);
    private final Command selectCommand = new Command(LocaleStrings.select[App.langIndex],
                                                      Command.OK,
                                                      1);
    private final Command editCommand =
        new Command(LocaleStrings.deletePrefix[App.langIndex], Command.SCREEN, 3);
    private final Command addCommand =
        new Command(LocaleStrings.addMessage[App.langIndex], Command.SCREEN, 2);
    private RecentList model;
    private int chosenIndex = 0;
    public ItemMenuScreen(RecentList m) throws Exception {
        model = m;
        width = App.screenWidth;
        height = App.screenHeight;
        setCommandListener(App.commandSource);
        buildList();
        // Because the screen is shown here, callers go straight to waitForChoice.
        App.show(this);
    }
    /**
     * Meaningful after waitForChoice returns 2; before that it reads index 0.
     */
    public final String getChosenText() {
        return model.get(chosenIndex);
    }
    
    private void buildList() {
        // Passing false makes ScrollList place items by y, one below another, with the screen
        // height as the view size.
        list = new ScrollList(false, height);
        for (int i = 0; i < model.size(); i++) {
            ListItem item = new ListItem(model.get(i));
            list.addItem(item);
        }
        addCommand(selectCommand);
        addCommand(backCommand);
        addCommand(exitCommand);
    }
    public final void paint(Graphics g) {
        //draw background:
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, width, height);
        list.paintList(g);
    }
    private volatile int lastKey=-1;
    public final synchronized void keyPressed(int n) {
        lastKey=n;
    }
    public final synchronized void keyRepeated(int x){
        lastKey=x;
    }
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
        // Converting and clearing in one synchronized step lets each key act once, so holding a
        // key moves the highlight once per keyRepeated event.
        int k=safeGameAction(lastKey);
        lastKey=9999;
        return k;
    }
    public final int waitForChoice() throws Exception {
        while (true) {
            Command c=App.commandSource.takePendingCommand();
            int k=pollKey();
            if(App.requireConfirm(c==exitCommand)){
                return 0; //exit
            }
            if (App.runState.value == 0) {
                return 0; //exit
            }
            // Select wins over back when both arrive. UP and DOWN move the highlight one item and
            // repaint, and do nothing at the ends of the list.
            if (c == selectCommand || k == FIRE) {
                chosenIndex = list.selectedIndex;
                return 2; //selected
            } else if (c == backCommand) {
                return 1; //back
            } else if (k == UP) {
                list.selectPrevious();
                repaint();
            }
            if (k == DOWN) {
                list.selectNext();
                repaint();
            }

            Thread.sleep(200);
        } //while
    } //waitForChoice
} //ItemMenuScreen
