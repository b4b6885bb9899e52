/* Stand-in for the camera's VideoControl (MicroEmulator has none): only the members IMHere calls. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
    public static final int USE_DIRECT_VIDEO = 1;
    public Object initDisplayMode(int mode, Object arg);
    public void setVisible(boolean visible);
    public byte[] getSnapshot(String imageType) throws MediaException;
}
