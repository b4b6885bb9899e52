/*
 * Fetches a path over HTTP, trying an optional preferred host and then a list of hosts in order,
 * and returns the body of the first one that answers 200.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** GETs a path from the first host that answers. */
public final class HttpClient
{
    /** Tries first (when given), then each of hosts; returns the body or throws the last failure. */
    public final byte[] requestWithFallback(String first, String path, boolean binary, String[] hosts) throws Exception
    {
        // Thrown only when every host is null, so none was tried.
        Exception failure = new Exception("no host");
        // Index -1 stands for first, so the preferred host is tried before the list; null entries
        // are skipped.
        for (int i = -1; i < hosts.length; i++)
        {
            String host = (i == -1) ? first : hosts[i];
            if (host == null)
            {
                continue;
            }
            try
            {
                return get("http://" + host + path);
            }
            catch (Exception e)
            {
                // Only the latest failure is kept and thrown once all hosts fail.
                failure = e;
            }
        }
        throw failure;
    }

    private static byte[] get(String url) throws Exception
    {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try
        {
            int code = connection.getResponseCode();
            // Any status other than 200 counts as a failure, so requestWithFallback moves on to
            // the next host.
            if (code != HttpConnection.HTTP_OK)
            {
                throw new Exception("HTTP " + code);
            }
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
            // Runs on success and failure alike, so the connection is always closed.
            connection.close();
        }
    }
}
