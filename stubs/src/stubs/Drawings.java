/*
 * Part of the bridge stand-in (stubs/BridgeServer): reads the drawing stream that DrawingBoard.writeTo and the
 * shapes' writeState write, renders it to an image, and stores e-mails (EmailBody's stream) in the outbox.
 */
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.imageio.ImageIO;

final class Drawings
{
    /** width, height, photo (length + bytes), count, then per shape: kind, x, y, color, size, state and its own data. */
    static BufferedImage render(DataInputStream in) throws IOException
    {
        int width = in.readInt();
        int height = in.readInt();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        byte[] photo = new byte[in.readInt()];
        in.readFully(photo);
        if (photo.length > 0)
        {
            g.drawImage(ImageIO.read(new ByteArrayInputStream(photo)), 0, 0, null);
        }
        for (int n = in.readInt(); n > 0; n--)
        {
            int kind = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            g.setColor(new Color(in.readInt()));
            g.setStroke(new BasicStroke(in.readInt()));
            in.readInt();  /* state */
            if (kind == 1)
            {
                text(image, in, x, y, g.getColor().getRGB());
                continue;
            }
            int x2 = in.readInt();
            int y2 = in.readInt();
            int left = Math.min(x, x2);
            int top = Math.min(y, y2);
            int w = Math.abs(x - x2);
            int h = Math.abs(y - y2);
            switch (kind)
            {
            case 0:
                g.drawLine(x, y, x2, y2);
                break;
            case 2:
                g.drawOval(left, top, w, h);
                break;
            case 3:
                g.drawRect(left, top, w, h);
                break;
            case 4:
                g.fillRect(left, top, w, h);
                break;
            case 5:
                g.fillOval(left, top, w, h);
                break;
            default:
                throw new IOException("unknown shape kind " + kind);
            }
        }
        g.dispose();
        return image;
    }

    /** TextShape's bitmap: width, height, then rows of 8 pixels a byte, high bit first, 1 = ink. */
    private static void text(BufferedImage image, DataInputStream in, int x, int y, int rgb) throws IOException
    {
        int width = in.readInt();
        int height = in.readInt();
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col += 8)
            {
                int bits = in.readUnsignedByte();
                for (int b = 0; b < 8; b++)
                {
                    int px = x + col + b;
                    int py = y + row;
                    if ((bits & (0x80 >> b)) != 0 && px < image.getWidth() && py < image.getHeight())
                    {
                        image.setRGB(px, py, rgb);
                    }
                }
            }
        }
    }

    /** Writes mail-N.txt (from, to, subject, body) and, with a drawing, mail-N.png into the outbox. */
    static void storeMail(File outbox, int n, String from, String toRaw, byte[] body) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        String subject = in.readUTF();
        String text = in.readUTF();
        boolean drawing = in.readBoolean();
        outbox.mkdirs();
        if (drawing)
        {
            ImageIO.write(render(in), "png", new File(outbox, "mail-" + n + ".png"));
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(outbox, "mail-" + n + ".txt")), "UTF-8");
        out.write("From: " + from + "\nTo: " + new String(toRaw.getBytes("ISO-8859-1"), "UTF-8") + "\nSubject: " + subject
                + "\nAttachment: " + (drawing ? "mail-" + n + ".png" : "none") + "\n\n" + text + "\n");
        out.close();
    }
}
