package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

/** Test helper: a second messenger user that speaks the bridge protocol straight to the stand-in server, packed as FrcClient packs it. */
final class Peer
{
    private final String index;
    private final String checksum;
    private int sequence = 0;

    Peer(String email, String password) throws Exception
    {
        Method encode = FrcClient.class.getDeclaredMethod("encodeString", String.class);
        encode.setAccessible(true);
        // The password goes through FrcClient's private encoding, as the app sends it; the reply's
        // second and third words identify this session in every later call.
        String[] words = get("cmd=login&email=" + email + "&pass2=" + App.urlEncode((String) encode.invoke(null, password))).split(" ");
        index = words[1];
        checksum = words[2];
    }

    /** Polls once, sending these commands ("msgu\u007ftext", "ns\u007falice@example.com"...); answers the server's events. */
    String poll(String... commands) throws Exception
    {
        // Packet: the command count, then for each command DEL, the length of the packed command
        // before URL encoding, DEL and the encoded command; the first "cs" packs as 0, DEL, "cs",
        // length 4.
        StringBuilder sb = new StringBuilder().append(commands.length);
        for (String command : commands)
        {
            // Sequence numbers rise across all polls of this peer, one per command.
            String packed = (sequence++) + "\u007f" + command;
            sb.append('\u007f').append(packed.length()).append('\u007f').append(App.urlEncode(packed));
        }
        return get("cmd=get&index=" + index + "&checksum=" + checksum + "&f_nr=0&sb=" + sb);
    }

    /** Polls until an answer holds the text (sending the commands with the first poll). */
    String pollFor(String text, String... commands) throws Exception
    {
        // Answers are joined, so text spread over several polls is still found; commands go only
        // with the first poll.
        StringBuilder seen = new StringBuilder(poll(commands));
        // At most 100 more polls 200 ms apart, about 20 s.
        for (int i = 0; i < 100 && seen.indexOf(text) == -1; i++)
        {
            Thread.sleep(200);
            seen.append(poll());
        }
        if (seen.indexOf(text) == -1)
        {
            throw new AssertionError("peer never got " + text + " in " + seen);
        }
        return seen.toString();
    }

    /** Posts a body to the bridge as this user, as FrcClient posts photos. */
    String post(String cmd, byte[] body) throws Exception
    {
        // NO_PROXY because the JVM-wide proxy properties point at the server itself or at port 1.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://127.0.0.1:" + Midlet.server.port()
                + "/frc_bridge/frc_bridge?cmd=" + cmd + "&index=" + index + "&checksum=" + checksum).openConnection(java.net.Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        return read(c.getInputStream());
    }

    void logout() throws Exception
    {
        get("cmd=logout&index=" + index + "&checksum=" + checksum);
    }

    private static String get(String query) throws Exception
    {
        // The DEL separators are put in the query raw, so each is written as %7f here.
        URL url = new URL("http://127.0.0.1:" + Midlet.server.port() + "/frc_bridge/frc_bridge?" + query.replace("\u007f", "%7f"));
        return read(url.openConnection(java.net.Proxy.NO_PROXY).getInputStream());
    }

    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
        {
            out.write(b);
        }
        in.close();
        // ISO-8859-1 maps every byte to one char, so binary replies come back unchanged.
        return out.toString("ISO-8859-1");
    }
}
