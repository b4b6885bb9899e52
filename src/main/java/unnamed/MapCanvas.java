/*
 * The map screen, driven from the caller's thread: awaitChoice registers it as settings listener,
 * shows it and loops every 100 ms, taking one command and the last key, acting on them and
 * repainting. Key events arrive on the UI thread and are stored in lastKey under the canvas lock,
 * then consumed by the loop. While logged in, the loop also drives frcClient's state, timeouts and
 * invites.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** The map screen: arrows pan, 1 zooms in, 7 zooms out, fire shows the details of the flag under the centre. */
public final class MapCanvas extends Canvas
{
    private static final int PAN_STEP = 32;
    private final Command whereAmICommand = new Command(LocaleStrings.whereAmI[App.langIndex], Command.SCREEN, 1);
    private final Command trackCommand = new Command(LocaleStrings.trackMe[App.langIndex], Command.SCREEN, 2);
    private final Command untrackCommand = new Command(LocaleStrings.disableTrackMe[App.langIndex], Command.SCREEN, 2);
    private final Command findCommand = new Command(LocaleStrings.findBusiness[App.langIndex], Command.SCREEN, 3);
    private final Command flushCommand = new Command(LocaleStrings.flushCache[App.langIndex], Command.SCREEN, 4);
    private final Command settingsCommand = new Command(LocaleStrings.settings[App.langIndex], Command.SCREEN, 5);
    private final Command helpCommand = new Command(LocaleStrings.help[App.langIndex], Command.SCREEN, 6);
    private final Command backCommand = new Command(LocaleStrings.back[App.langIndex], Command.BACK, 7);
    private final Command exitCommand = new Command(LocaleStrings.exit[App.langIndex], Command.EXIT, 8);
    private final AppStarter controller;
    private final MapView view;
    private boolean trackMode = false;
    /**
     * 9999 means no key is waiting; only the latest key between two passes is kept, earlier ones
     * are dropped.
     */
    private volatile int lastKey = 9999;

    public MapCanvas(AppStarter controller) throws Exception
    {
        this.controller = controller;
        view = new MapView(App.screenWidth, App.screenHeight);
        addCommand(whereAmICommand);
        addCommand(trackCommand);
        addCommand(findCommand);
        addCommand(flushCommand);
        addCommand(settingsCommand);
        addCommand(helpCommand);
        addCommand(backCommand);
        addCommand(exitCommand);
        setCommandListener(controller);
    }

    /** Centres the map on (lat, lon). */
    public final void setLocation(double lat, double lon) throws Exception
    {
        view.setCenter(lat, lon);
    }

    /**
     * Tile events only repaint; the image itself comes from view.render in paint.
     */
    public final void onTileRequested(int count)
    {
        repaint();
    }

    public final void onTileLoaded()
    {
        repaint();
    }

    public final synchronized void keyPressed(int keyCode)
    {
        lastKey = keyCode;
    }

    public final synchronized void keyRepeated(int keyCode)
    {
        lastKey = keyCode;
    }

    public final void paint(Graphics g)
    {
        // Corner 0 with no location device, 1 while it has no fix, 2 with a fix.
        int corner = 0;
        if (App.settings.locationDevice != 0)
        {
            corner = (App.locationService.getPoint() == null) ? 1 : 2;
        }
        try
        {
            g.drawImage(view.render(trackMode, corner, true), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Shows the map until Back (true) or Exit (false). */
    public final boolean awaitChoice() throws Exception
    {
        App.settings.listener = this;
        try
        {
            return runLoop();
        }
        finally
        {
            // The finally clears the listener on every way out, exceptions included.
            App.settings.listener = null;
        }
    }

    private boolean runLoop() throws Exception
    {
        App.show(this);
        GeoPoint tracked = null;
        while (true)
        {
            Command c = controller.takePendingCommand();
            int key;
            // Reading and resetting under the same lock as the key handlers means a key pressed in
            // between is not lost.
            synchronized (this)
            {
                key = lastKey;
                lastKey = 9999;
            }
            // Exit counts only once confirmed; a closing app ends the map at once.
            if (App.requireConfirm(c == exitCommand) || App.runState.value == 0)
            {
                return false;
            }
            if (c == backCommand)
            {
                return true;
            }
            if (c == whereAmICommand)
            {
                GeoPoint here = App.locationService.getPoint();
                if (here == null)
                {
                    App.alert(LocaleStrings.locationDeviceNotReady[App.langIndex]);
                }
                else
                {
                    view.setCenter(here.lat, here.lon);
                }
            }
            if (c == trackCommand || c == untrackCommand)
            {
                trackMode = (c == trackCommand);
                // Swaps the command so the menu offers the opposite mode; clearing tracked makes
                // the next fix recentre at once.
                removeCommand(c);
                addCommand(trackMode ? untrackCommand : trackCommand);
                tracked = null;
            }
            if (c == findCommand)
            {
                SearchForm search = new SearchForm(1.0);
                int result = search.runLoop();
                // A search answer of 0 closes the map, 2 replaces the markers with the results,
                // any other returns to the map unchanged.
                if (result == 0)
                {
                    return false;
                }
                if (result == 2)
                {
                    view.clearMarkers();
                    view.addMarkers(search.results);
                }
                App.show(this);
            }
            // The tile cache is cleared only after a confirmation that defaults to no.
            if (c == flushCommand && App.confirm(LocaleStrings.flushCacheConfirm[App.langIndex], false))
            {
                App.settings.clearTiles();
            }
            if (c == settingsCommand)
            {
                // A settings answer of 0 closes the map; otherwise the scale is reset and the
                // canvas shown again.
                if (new SettingsForm(controller).showAndWait() == 0)
                {
                    return false;
                }
                view.resetScale();
                App.show(this);
            }
            if (c == helpCommand)
            {
                // Declining the help screen closes the map.
                if (!new ConfirmForm(LocaleStrings.mapControlsHelp[App.langIndex]).waitForConfirmation())
                {
                    return false;
                }
                App.show(this);
            }
            if (key != 9999)
            {
                handleKey(key);
            }
            if (trackMode)
            {
                GeoPoint here = App.locationService.getPoint();
                // Recentres only when the fix moves, so a stationary fix leaves the user free to
                // pan.
                if (here != null && (tracked == null || here.lat != tracked.lat || here.lon != tracked.lon))
                {
                    view.setCenter(here.lat, here.lon);
                    tracked = here;
                }
            }
            // Keeps the messenger session going while the map holds the loop.
            if (App.loggedIn)
            {
                App.frcClient.updateState();
                App.frcClient.checkTimeouts();
                App.frcClient.processInvite();
            }
            repaint();
            Thread.sleep(100);
        }
    }

    private void handleKey(int key) throws Exception
    {
        // Keys 1 and 7 are checked by key code first, so they never reach the game-action handling
        // below.
        if (key == Canvas.KEY_NUM1)
        {
            view.zoomIn();
            return;
        }
        if (key == Canvas.KEY_NUM7)
        {
            view.zoomOut();
            return;
        }
        int action = getGameAction(key);
        if (action == Canvas.FIRE)
        {
            // The details screen replaces the canvas, so it is shown again after.
            view.showSelectedDetails();
            App.show(this);
        }
        else if (action == Canvas.LEFT)
        {
            // Each press or repeat pans by PAN_STEP, 32 pixels.
            MapView.scrollBy(-PAN_STEP, 0);
        }
        else if (action == Canvas.RIGHT)
        {
            MapView.scrollBy(PAN_STEP, 0);
        }
        else if (action == Canvas.UP)
        {
            MapView.scrollBy(0, -PAN_STEP);
        }
        else if (action == Canvas.DOWN)
        {
            MapView.scrollBy(0, PAN_STEP);
        }
    }
}
