package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** Test helper: reaches the bridge stand-in's drawing reader. */
public final class DrawingsAccess
{
    /**
     * The whole array is read as one drawing stream, from its first byte.
     */
    public static BufferedImage render(byte[] stream) throws Exception
    {
        return Drawings.render(new DataInputStream(new ByteArrayInputStream(stream)));
    }
}
