/*
 * Reads the resource one char at a time through an InputStreamReader using the platform default
 * encoding, collecting the whole text in a StringBuffer.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;

/** Reads the bundled /user.txt resource; returns null if it is missing or unreadable. */
public final class UserFile
{
    public final String readUserFile()
    {
        String buffer = null;
        try
        {
            InputStream in;
            if((in = this.getClass().getResourceAsStream("/user.txt")) != null)
            {
                InputStreamReader reader = new InputStreamReader(in);
                StringBuffer text = new StringBuffer();
                boolean done = false;
                while (!done)
                {
                    int ch;
                    // read returns -1 only at the end of the stream, which ends the loop; an empty
                    // resource gives an empty string, not null.
                    if( (ch = reader.read()) != -1)
                        text.append((char)ch);
                    else
                        done = true;
                }
                buffer = text.toString();
                reader.close();
                in.close();
            }
        }
        catch(Exception e)
        {
        }
        return buffer;
    }
}
