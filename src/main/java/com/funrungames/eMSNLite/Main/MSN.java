package com.funrungames.eMSNLite.Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppStarter;
import unnamed.RunState;

/** The IMHere MIDlet: starts the app once and tells its threads whether it runs (1), is paused (3) or closes (0). */
public final class MSN extends MIDlet
{
    private final RunState runState = new RunState();
    private AppStarter starter = null;

    protected void startApp()
    {
        runState.value = 1;
        // Only the first start builds the app; a resume after pauseApp only sets the state back to
        // 1.
        if (starter == null)
        {
            starter = new AppStarter(this, runState, Display.getDisplay(this));
        }
    }

    public void pauseApp()
    {
        runState.value = 3;
    }

    public void destroyApp(boolean unconditional)
    {
        runState.value = 0;
    }

    public void forceClosing()
    {
        // State 0 is set before notifyDestroyed because notifyDestroyed does not call destroyApp
        // itself.
        destroyApp(true);
        notifyDestroyed();
    }
}
