package compat;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/** The one place that switches and reads the current screen. */
public final class DisplayAccess
{
    /** A screen that is already shown is left as it is, as on a phone. */
    public static void setCurrent(Display display, Displayable what)
    {
        if (display.getCurrent() != what)
            display.setCurrent(what);
    }

    public static Displayable getCurrent(Display display)
    {
        return display.getCurrent();
    }
}
