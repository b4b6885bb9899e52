package com.funrungames.eMSNLite.Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppStarter;
import unnamed.RunState;

/** The IMHere MIDlet: starts the app once and tells its threads whether it runs (1), is paused (3) or closes (0). */
public final class MSN extends MIDlet
{
    private final RunState counter = new RunState();
    private AppStarter starter = null;

    protected void startApp()
    {
        counter.value = 1;
        if (starter == null)
        {
            starter = new AppStarter(this, counter, Display.getDisplay(this));
        }
    }

    public void pauseApp()
    {
        counter.value = 3;
    }

    public void destroyApp(boolean unconditional)
    {
        counter.value = 0;
    }

    public void forceClosing()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
