package unnamed;

import javax.microedition.lcdui.Gauge;

/**
 * A MIDP Gauge that auto-updates in a background thread.
 * Its value cycles from 0 to 99 repeatedly as a busy indicator.
 */
public final class ProgressGauge extends Gauge implements Runnable
{
    private boolean finished  = false;
    private int   value     = 0;
    /**
     * waitFor blocks until this many milliseconds have passed since construction, not since the
     * call.
     */
    private int   durationMs;
    private int   startTime;

    public ProgressGauge (String title, int totalSteps)
    {
        super (title, false, 100, 0);
        durationMs = totalSteps;
        startTime  = App.elapsedMillis();
        Thread t = new Thread (this);
        // The thread runs until waitFor sets finished.
        t.start();
    }

    public final void run()
    {
        while (!finished)
        {
            this.setValue (value);
            // Advances one step per 300 ms and wraps from 99 to 0 about every 30 s.
            value = (value + 1) % 100;

            try
            {
                Thread.sleep (300);
            }
            catch (InterruptedException ix) {}
        }
    }

    public final void waitFor()
    {
        // Wait until the requested duration has passed since construction
        while (App.elapsedMillis() < startTime + durationMs)
        {
            try
            {
                Thread.sleep (300);
            }
            catch (Exception e) {}
        }

        finished = true;
    }
}
