/*
 * Stand-in for the servers IMHere talks to, which can't be had: the FRC bridge (login, polling, chat relay,
 * photos, e-mail), the tile prefix server, the map and satellite tile hosts and the local business search.
 * One HTTP server on a loopback port; the app reaches it as its JVM HTTP proxy, so every host name in the
 * code stays as it is. Accounts come from data/accounts.txt, places from data/places.txt; mail goes to outbox/.
 */
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class BridgeServer implements HttpHandler
{
    private static final String ENC = "ISO-8859-1";
    private static final long IDLE_LOGOUT_MILLIS = 90000;
    private final HttpServer server;
    private final File dataDir;
    private final File outbox;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    private final Random random = new Random();
    private int nextId = 1;

    /** A bridge account, its contact list and, while logged in, what waits for its next poll. */
    static final class User
    {
        String email;
        String password;
        String name;
        final Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        String index = null;
        String checksum = null;
        String status = "FLN";
        long lastPoll;
        List<User> session = null;
        final StringBuilder events = new StringBuilder();

        boolean knows(String email)
        {
            for (List<String> contacts : groups.values())
            {
                if (contacts.contains(email))
                {
                    return true;
                }
            }
            return false;
        }
    }

    public BridgeServer(int port, File dataDir, File outbox) throws IOException
    {
        this.dataDir = dataDir;
        this.outbox = outbox;
        loadAccounts();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** java stubs.BridgeServer [port [dataDir [outbox]]]: port 0 takes a free one; prints "port N". */
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        File outbox = new File(args.length > 2 ? args[2] : "outbox");
        BridgeServer bridge = new BridgeServer(port, data, outbox);
        System.out.println("port " + bridge.port());
        System.out.flush();
    }

    private void loadAccounts() throws IOException
    {
        for (String line : lines("accounts.txt"))
        {
            String[] f = line.split(" ");
            User user = new User();
            user.email = f[0];
            user.password = f[1];
            user.name = URLDecoder.decode(f[2], "UTF-8");
            for (String group : f.length > 3 ? f[3].split(";") : new String[0])
            {
                int colon = group.indexOf(':');
                List<String> contacts = new ArrayList<String>();
                for (String c : group.substring(colon + 1).split(","))
                {
                    if (c.length() > 0)
                    {
                        contacts.add(c);
                    }
                }
                user.groups.put(URLDecoder.decode(group.substring(0, colon), "UTF-8"), contacts);
            }
            users.put(user.email, user);
        }
    }

    private List<String> lines(String file) throws IOException
    {
        List<String> result = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(dataDir, file)), "UTF-8"));
        try
        {
            for (String line; (line = in.readLine()) != null;)
            {
                if (line.trim().length() > 0 && !line.startsWith("#"))
                {
                    result.add(line);
                }
            }
        }
        finally
        {
            in.close();
        }
        return result;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.endsWith("/frc_bridge/frc_bridge"))
            {
                String cmd = String.valueOf(q.get("cmd"));
                if (cmd.equals("getphoto"))
                {
                    reply(exchange, 200, "image/png", scaledPhoto(q));
                }
                else
                {
                    reply(exchange, 200, "text/plain", bridge(cmd, q, body).getBytes(ENC));
                }
            }
            else if (path.startsWith("/fastmaps_server/"))
            {
                reply(exchange, 200, "text/plain", "ok /mt?v=stand-in /kh?v=stand-in".getBytes(ENC));
            }
            else if (path.equals("/mt"))
            {
                int zoom = 17 - Integer.parseInt(q.get("zoom"));
                reply(exchange, 200, "image/png", tile(Integer.parseInt(q.get("x")), Integer.parseInt(q.get("y")), zoom, false));
            }
            else if (path.equals("/kh"))
            {
                int[] xyz = fromQuadKey(q.get("t"));
                reply(exchange, 200, "image/png", tile(xyz[0], xyz[1], xyz[2], true));
            }
            else if (path.startsWith("/LocalSearchService/"))
            {
                reply(exchange, 200, "text/xml", search(q).getBytes("UTF-8"));
            }
            else
            {
                reply(exchange, 404, "text/plain", "not found".getBytes(ENC));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", ("error " + e).getBytes(ENC));
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] data) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The query's parameters, each decoded to its raw bytes as ISO-8859-1 chars. */
    static Map<String, String> query(String raw) throws UnsupportedEncodingException
    {
        Map<String, String> result = new HashMap<String, String>();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2b"), ENC));
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- the bridge

    private synchronized String bridge(String cmd, Map<String, String> q, byte[] body) throws Exception
    {
        logoutIdle();
        if (cmd.equals("login"))
        {
            return login(q);
        }
        User user = null;
        for (User u : users.values())
        {
            if (u.index != null && u.index.equals(q.get("index")) && u.checksum.equals(q.get("checksum")))
            {
                user = u;
            }
        }
        if (user == null)
        {
            return "error session ";
        }
        user.lastPoll = System.currentTimeMillis();
        if (cmd.equals("get"))
        {
            for (String[] command : unpack(q.get("sb")))
            {
                command(user, command);
            }
            String answer = "ok " + q.get("f_nr") + " " + (System.currentTimeMillis() / 1000) + " " + user.events;
            user.events.setLength(0);
            return answer;
        }
        if (cmd.equals("logout"))
        {
            logout(user);
            return "ok ";
        }
        if (cmd.equals("postphoto2"))
        {
            String id = String.valueOf(nextId++);
            photos.put(id, png(Drawings.render(new DataInputStream(new ByteArrayInputStream(body)))));
            return "ok " + id + " frc1 ";
        }
        if (cmd.equals("postemail2"))
        {
            Drawings.storeMail(outbox, nextId++, user.email, q.get("to"), body);
            return "ok ";
        }
        return "error unknown command ";
    }

    /** Checks the password that FrcClient.encodeString obfuscated. */
    private String login(Map<String, String> q)
    {
        User user = users.get(q.get("email"));
        String pass = q.get("pass2");
        if (user == null || pass == null || !decodePassword(pass).equals(user.password))
        {
            return "Wrong%20e-mail%20address%20or%20password";
        }
        if (user.index != null)
        {
            logout(user);
        }
        user.index = String.valueOf(nextId++);
        user.checksum = Integer.toHexString(random.nextInt() & 0x7fffffff);
        user.status = "NLN";
        user.lastPoll = System.currentTimeMillis();
        StringBuilder answer = new StringBuilder("ok " + user.index + " " + user.checksum + " " + user.groups.size());
        List<String> contacts = new ArrayList<String>();
        List<Integer> groupOf = new ArrayList<Integer>();
        int g = 0;
        for (Map.Entry<String, List<String>> group : user.groups.entrySet())
        {
            answer.append(' ').append(percent(group.getKey()));
            for (String c : group.getValue())
            {
                contacts.add(c);
                groupOf.add(g);
            }
            g++;
        }
        answer.append(' ').append(contacts.size());
        for (int i = 0; i < contacts.size(); i++)
        {
            User contact = users.get(contacts.get(i));
            String name = contact == null ? contacts.get(i) : contact.name;
            answer.append(' ').append(contacts.get(i)).append(' ').append(percent(name)).append(' ').append(groupOf.get(i))
                    .append(' ').append(contact == null ? "FLN" : contact.status);
        }
        for (User other : users.values())
        {
            if (other.index != null && other != user && other.knows(user.email))
            {
                event(other, "NLN", user.status, user.email, percent(user.name), "1");
            }
        }
        return answer.toString();
    }

    static String decodePassword(String encoded)
    {
        int step0 = encoded.charAt(0) - 97;
        int init = encoded.charAt(1) - 97;
        int length = encoded.length() - 2;
        if (length <= 0)
        {
            return "";
        }
        char[] plain = new char[length];
        int idx = step0 % length;
        int step = init - 1;
        int sign = 1;
        for (int i = 0; i < length; i++)
        {
            plain[idx] = shift(encoded.charAt(i + 2), -step * sign);
            idx = (idx + 1) % length;
            sign = -sign;
            if (--step < 0)
            {
                step = init - 1;
            }
        }
        return new String(plain);
    }

    private static char shift(char c, int by)
    {
        if (c < 33 || c > 126)
        {
            return c;
        }
        int d = c + by;
        return (char) (d < 33 ? d + 94 : d > 126 ? d - 94 : d);
    }

    /** The commands FrcClient.queueCommand packed into sb: count, then (0x7f length 0x7f "seq 0x7f cmd 0x7f args")... */
    static List<String[]> unpack(String sb)
    {
        List<String[]> result = new ArrayList<String[]>();
        if (sb == null)
        {
            return result;
        }
        int at = sb.indexOf('\u007f');
        while (at != -1 && at < sb.length())
        {
            int lengthEnd = sb.indexOf('\u007f', at + 1);
            int length = Integer.parseInt(sb.substring(at + 1, lengthEnd));
            String packed = sb.substring(lengthEnd + 1, lengthEnd + 1 + length);
            String[] parts = packed.split("\u007f", -1);
            String[] command = new String[parts.length - 1];
            System.arraycopy(parts, 1, command, 0, command.length);
            result.add(command);
            at = lengthEnd + 1 + length;
        }
        return result;
    }

    private void command(User user, String[] c)
    {
        String name = c[0];
        if (name.equals("msgu") && user.session != null)
        {
            for (User other : user.session)
            {
                if (other != user)
                {
                    message(other, user.email, c[1]);
                }
            }
        }
        else if (name.equals("state"))
        {
            user.status = c[1].equals("busy") ? "BSY" : "NLN";
            tellContacts(user, "NLN", user.status, user.email, percent(user.name), "1");
        }
        else if (name.equals("add"))
        {
            User added = users.get(c[1]);
            if (added == null)
            {
                event(user, "eADD", "none");
            }
            else
            {
                user.groups.values().iterator().next().add(added.email);
                event(user, "eADD", added.email, percent(added.name));
                if (added.index != null)
                {
                    event(user, "ILN", "1", added.status, added.email, percent(added.name), "1");
                }
            }
        }
        else if (name.equals("rem"))
        {
            for (List<String> contacts : user.groups.values())
            {
                contacts.remove(c[1]);
            }
        }
        else if (name.equals("rns"))
        {
            leave(user);
            user.session = new ArrayList<User>();
            user.session.add(user);
            event(user, "rnso");
        }
        else if (name.equals("ic"))
        {
            User invited = users.get(c[1]);
            if (invited == null || invited.index == null || user.session == null)
            {
                event(user, "ice");
            }
            else
            {
                event(invited, "eRNG", user.email, percent(user.name));
            }
        }
        else if (name.equals("ns"))
        {
            User inviter = users.get(c[1]);
            leave(user);
            if (inviter != null && inviter.session != null)
            {
                for (User member : inviter.session)
                {
                    event(member, "JOI", user.email, percent(user.name));
                    if (member == inviter)
                    {
                        event(member, "ico");
                    }
                }
                inviter.session.add(user);
                user.session = inviter.session;
            }
            else
            {
                event(user, "ss");
            }
        }
        else if (name.equals("is"))
        {
            User inviter = users.get(c[1]);
            if (inviter != null)
            {
                event(inviter, "ice");
            }
        }
        else if (name.equals("cs"))
        {
            leave(user);
        }
    }

    private void leave(User user)
    {
        if (user.session != null)
        {
            user.session.remove(user);
            for (User other : user.session)
            {
                event(other, "BYE", user.email);
            }
            user.session = null;
        }
    }

    private void logout(User user)
    {
        leave(user);
        user.index = null;
        user.status = "FLN";
        user.events.setLength(0);
        tellContacts(user, "FLN", user.email);
    }

    private void logoutIdle()
    {
        long now = System.currentTimeMillis();
        for (User user : users.values())
        {
            if (user.index != null && now - user.lastPoll > IDLE_LOGOUT_MILLIS)
            {
                logout(user);
            }
        }
    }

    private void tellContacts(User user, String... args)
    {
        for (User other : users.values())
        {
            if (other.index != null && other != user && other.knows(user.email))
            {
                event(other, args);
            }
        }
    }

    /** Queues "count arg.. " for the user's next poll. */
    private static void event(User user, String... args)
    {
        user.events.append(args.length).append(' ');
        for (String arg : args)
        {
            user.events.append(arg).append(' ');
        }
    }

    /** eMSG: the text follows its length after one marker char and ends with a space; bytes past ASCII are 0x01-escaped. */
    private static void message(User user, String from, String rawUtf8)
    {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < rawUtf8.length(); i++)
        {
            char ch = rawUtf8.charAt(i);
            if (ch < 0x20 || ch >= 0x7f)
            {
                escaped.append('\u0001').append(String.format("%02x", (int) ch & 0xff));
            }
            else
            {
                escaped.append(ch);
            }
        }
        event(user, "eMSG", from, String.valueOf(rawUtf8.length()));
        user.events.append(':').append(escaped).append(' ');
    }

    static String percent(String text)
    {
        try
        {
            StringBuilder out = new StringBuilder();
            for (byte b : text.getBytes("UTF-8"))
            {
                int c = b & 0xff;
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '@' || c == '.')
                {
                    out.append((char) c);
                }
                else
                {
                    out.append('%').append(String.format("%02x", c));
                }
            }
            return out.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- photos

    private byte[] scaledPhoto(Map<String, String> q) throws IOException
    {
        byte[] stored = photos.get(q.get("id"));
        if (stored == null)
        {
            return "error no such photo".getBytes(ENC);
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(stored));
        double scale = Math.min(1.0, Math.min(Double.parseDouble(q.get("width")) / image.getWidth(),
                Double.parseDouble(q.get("height")) / image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return png(scaled);
    }

    static byte[] png(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- maps and search

    /** A 256x256 tile with its coordinates written on it; maps are light, satellite tiles dark. */
    static byte[] tile(int x, int y, int zoom, boolean satellite) throws IOException
    {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(satellite ? new Color(0x2E4B2A) : new Color(0xF2EFE6));
        g.fillRect(0, 0, 256, 256);
        g.setColor(satellite ? new Color(0x6B5B3E) : new Color(0xC8C2B0));
        for (int i = 32; i < 256; i += 64)
        {
            g.fillRect(i, 0, 6, 256);
            g.fillRect(0, i, 256, 6);
        }
        g.setColor(satellite ? Color.WHITE : Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString((satellite ? "earth" : "map") + " x=" + x + " y=" + y + " z=" + zoom, 8, 20);
        g.dispose();
        return png(image);
    }

    /** "t" + one of q r t s per level, as MapTile.quadKey writes it, back to x, y, zoom. */
    static int[] fromQuadKey(String key)
    {
        int x = 0;
        int y = 0;
        for (int i = 1; i < key.length(); i++)
        {
            int digit = "qrts".indexOf(key.charAt(i));
            x = 2 * x + digit % 2;
            y = 2 * y + digit / 2;
        }
        return new int[] { x, y, key.length() - 1 };
    }

    /** The places within radius miles of the point whose title holds the query, as the local search's XML. */
    private String search(Map<String, String> q) throws IOException
    {
        double lat = Double.parseDouble(q.get("latitude"));
        double lon = Double.parseDouble(q.get("longitude"));
        double radius = Double.parseDouble(q.get("radius"));
        String query = new String(q.get("query").getBytes(ENC), "UTF-8").toLowerCase();
        int max = q.containsKey("results") ? Integer.parseInt(q.get("results")) : 10;
        StringBuilder xml = new StringBuilder();
        int found = 0;
        for (String line : lines("places.txt"))
        {
            String[] f = line.split("\\|", -1);
            double pLat = Double.parseDouble(f[0]);
            double pLon = Double.parseDouble(f[1]);
            if (found < max && f[2].toLowerCase().contains(query) && miles(lat, lon, pLat, pLon) <= radius)
            {
                found++;
                xml.append("<Result><Title>").append(f[2]).append("</Title><Address>").append(f[3])
                        .append("</Address><City>").append(f[4]).append("</City><State>").append(f[5])
                        .append("</State><Phone>").append(f[6]).append("</Phone><Latitude>").append(f[0])
                        .append("</Latitude><Longitude>").append(f[1]).append("</Longitude><Rating><AverageRating>")
                        .append(f[7]).append("</AverageRating>")
                        .append(f[8].length() == 0 ? "<LastReviewIntro />" : "<LastReviewIntro>" + f[8] + "</LastReviewIntro>")
                        .append("</Rating></Result>");
            }
        }
        return "<?xml version=\"1.0\"?><ResultSet totalResultsReturned=\"" + found + "\">" + xml + "</ResultSet>";
    }

    static double miles(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
