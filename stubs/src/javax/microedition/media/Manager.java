/*
 * Stand-in for the camera (a device): ahead of MicroEmulator's Manager, which answers null for capture://video.
 * Its player's snapshot is a PNG drawn anew on each snap: a sky, a sun and the snap's number.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager
{
    private static int snaps = 0;

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (!locator.startsWith("capture://video"))
        {
            throw new MediaException("not supported: " + locator);
        }
        return new Camera();
    }

    static synchronized byte[] snapshot(String type) throws MediaException
    {
        int width = parameter(type, "width", 176);
        int height = parameter(type, "height", 144);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x228B22));
        g.fillRect(0, height * 2 / 3, width, height);
        g.setColor(Color.YELLOW);
        g.fillOval(width / 8 + (snaps * 17) % (width / 2), height / 8, width / 5, width / 5);
        g.setColor(Color.BLACK);
        g.drawString("snap " + (++snaps), 4, height - 6);
        g.dispose();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new MediaException(e.getMessage());
        }
    }

    private static int parameter(String type, String name, int otherwise)
    {
        int at = (type == null) ? -1 : type.indexOf(name + "=");
        if (at == -1)
        {
            return otherwise;
        }
        int end = type.indexOf('&', at);
        return Integer.parseInt(type.substring(at + name.length() + 1, end == -1 ? type.length() : end));
    }

    private static final class Camera implements Player, VideoControl
    {
        private int state = UNREALIZED;

        /**
         * These state setters skip the IllegalStateException checks that MMAPI makes, so a closed
         * player can be realized again.
         */
        public void realize() { state = REALIZED; }
        public void prefetch() { state = PREFETCHED; }
        public void start() { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { state = REALIZED; }
        public void close() { state = CLOSED; }
        public long setMediaTime(long now) { return 0; }
        public long getMediaTime() { return TIME_UNKNOWN; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "video/raw"; }
        public void setLoopCount(int count) { }
        /**
         * Listeners are dropped here, so this stub never sends player events, unlike a real MMAPI
         * Player.
         */
        public void addPlayerListener(PlayerListener listener) { }
        public void removePlayerListener(PlayerListener listener) { }
        public Control[] getControls() { return new Control[] { this }; }
        public Control getControl(String type) { return type.endsWith("VideoControl") ? this : null; }
        /**
         * This returns null for every mode, whereas MMAPI returns a display item for
         * USE_GUI_PRIMITIVE.
         */
        public Object initDisplayMode(int mode, Object arg) { return null; }
        public void setVisible(boolean visible) { }
        public byte[] getSnapshot(String imageType) throws MediaException { return snapshot(imageType); }
    }
}
