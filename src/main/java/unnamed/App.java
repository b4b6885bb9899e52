/*
 * Holds the application's shared state in static fields, plus text, encoding and drawing helpers
 * used by the screens. start must run first: it measures the screen, stores the platform objects,
 * loads the account and map settings, builds the client and contact list through initState, then
 * loads icons and emoticons and starts the location service. Screens read langIndex to pick
 * entries from the LocaleStrings arrays, and they poll runState to know when to stop. The string
 * helpers decode escapes, percent-encode raw or UTF-8 bytes, split on spaces and pull the text of
 * simple XML tags.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class App
{
    public static final String[] frcHosts =
    {
        "frc2.service.example", "frc1.service.example"
    };
    public static final String[] mtHosts =
    {
        "mt0.google.com", "mt1.google.com", "mt2.google.com"
    };
    public static final String[] khmHosts =
    {
        "khm0.google.com", "khm1.google.com", "khm2.google.com"
    };
    public static final String[] frc3Hosts =
    {
        "frc3.service.example", "frc1.service.example"
    };
    public static final String[] localHosts =
    {
        "local.yahooapis.com"
    };

    /**
     * Index into the per-language string arrays of LocaleStrings; initState sets it from the
     * loaded account, and it stays 0 until then.
     */
    public static int langIndex = 0;
    public static Display display;
    public static FrcClient frcClient;
    public static ContactList contactList;
    public static Account account;
    public static MapCache settings;
    public static LocationService locationService;
    /**
     * The screen loops in this code leave once runState.value reads 0.
     */
    public static RunState runState;  /** used to kill background threads */
    public static MIDlet midlet;
    public static AppStarter commandSource;
    public static int screenWidth;
    public static int screenHeight;

    public static EmoticonSet emoticons;
    /**
     * loadIcons fills one slot each from /icons/online0.png to /icons/online6.png.
     */
    public static Image[] onlineIcons = new Image[7];
    public static Image[] gpsIcons = new Image[2];
    public static Image gpsRedImage;
    public static Image gpsOkImage;
    public static Image globeImage;
    public static Image flagImage;

    private static long startTime;
    public static boolean debugFlag = false;
    public static boolean loggedIn = false;
    public static Object lock;
    /**
     * Default escape char for unescape, the control character with code 1; each occurrence is
     * followed by two hex digits.
     */
    public static char escapeChar = (char)1;

    public static void start(MIDlet _midlet, Display _display, RunState _runState, AppStarter _commandSource) throws Exception
    {
        App.markStartTime();
        // This canvas is created only to read the usable screen size, which SketchCanvas later
        // uses as its drawing area.
        Displayable probeCanvas = new ProbeCanvas();
        App.screenWidth = probeCanvas.getWidth();
        App.screenHeight = probeCanvas.getHeight();

        App.runState = _runState;
        App.midlet = _midlet;
        App.commandSource = _commandSource;
        App.display = _display;
        // The strings must be filled before any form is built, because forms read their labels
        // from LocaleStrings when they are constructed.
        LocaleStrings.fillStrings();
        App.account = new Account();
        App.account.load();
        // langIndex still holds its initial 0 here, because initState copies the account language
        // only later, so this loading text comes from the first language entry.
        WaitForm initForm = new WaitForm(LocaleStrings.loadingResources[langIndex], 0, null);
        App.settings = new MapCache();
        App.settings.loadSettings();
        App.settings.loadTiles();
        App.lock = new Object();
        // Needs the account loaded above, since initState reads account.language.
        App.initState();
        loadIcons();
        App.emoticons = new EmoticonSet();
        initForm.refresh();
        App.locationService = new LocationService();
    }

    /**
     * Applies the account language and creates a fresh client and contact list; App.account must
     * already be loaded.
     */
    public static void initState()
    {
        langIndex = App.account.language;
        App.frcClient = new FrcClient();
        App.contactList = new ContactList();
    }

    private static void markStartTime()
    {
        App.startTime = System.currentTimeMillis();
    }

    /**
     * The cast to int wraps after about 24.8 days, once the difference passes Integer.MAX_VALUE
     * milliseconds.
     */
    public static int elapsedMillis()
    {
        return (int)(System.currentTimeMillis() - App.startTime);
    }

    /** Switch to another screen and wait until it is shown. */
    public static synchronized void show(Displayable what)
    {
        // Because the method is synchronized, concurrent callers take turns; each returns only
        // once the display reports the requested screen, checked every 100 ms, and setCurrent is
        // skipped if that screen is already current.
        if (App.display.getCurrent() != what)
            App.display.setCurrent(what);
        while (App.display.getCurrent() != what)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e) { }
        }
    }

    public static void alert(String text)
    {
        alertWithCode(text, -1);
    }

    public static void alertWithCode(String text, int networkCode)
    {
        new MessageForm(text, networkCode, null);
    }

    /** Returns false if user passes a dismiss option */
    public static boolean confirm(String question, boolean useUi2) throws Exception
    {
        {
            return new QuestionForm(question).runUntilCommand();
        }
    }

    /** Decode chars escaped with escapeChar in passed string. */
    public static String unescape(String s)
    {
        return App.decodeEscapes(escapeChar, s);
    }

    /** Replace percent-escape chars in passed string. */
    public static String unescapePercent(String s)
    {
        return App.decodeEscapes('%', s);
    }

    /**
     * Walks the string in two modes: outside an escape it copies chars, and after the escape char
     * it reads the next two chars as one hex code. Example with '%': "a%41b" gives 'a', then "41"
     * parses to 65 and is appended as 'A', then 'b', so "aAb". An escape char at the very end is
     * dropped; one followed by fewer than two hex digits returns the whole input unchanged.
     */
    private static String decodeEscapes(char escapeChar, String s)
    {
        boolean hexMode = false;
        StringBuffer buffer = new StringBuffer();
        for(int x = 0; x < s.length(); x++)
        {
            if( !hexMode )  /* neutral */
            {
                char ch;
                if( (ch = s.charAt(x)) == escapeChar )
                    hexMode = true;
                else
                    buffer.append(ch);
            }
            else  /* hex mode */
            {
                try
                {
                    String code = s.substring(x, x + 2);
                    buffer.append((char)Integer.parseInt(code, 16));
                    hexMode = false;
                    x++;  /* consume 2nd hex char */
                }
                catch(Exception e)  /* for any decoding error return original */
                {
                    return s;
                }
            }
        }
        return buffer.toString();
    }

    /** Replaces chars in s2 that coincide with char by s1. */
    public static String replaceChar(char ch, String s1, String s2)
    {
        // Each occurrence of ch is replaced by the whole of s1, which may be empty or longer than
        // one char; e.g. replaceChar(' ', "%20", "a b") gives "a%20b".
        StringBuffer buffer = new StringBuffer();
        for(int x = 0; x < s2.length(); x++)
        {
            if( s2.charAt(x) != ch )
            {
                buffer.append(s2.charAt(x));
            }
            else
            {
                buffer.append(s1);
            }
        }
        return buffer.toString();
    }

    /**
     * Splits only on single spaces, so each space ends a word. "a  b" gives "a", "", "b", and a
     * leading space gives a leading empty word. A trailing space adds no empty word because the
     * loop stops at the end. An empty string gives a zero-length array.
     */
    public static String[] splitWords(String s) throws Exception
    {
        String[] result = null;

        int n = 0, start = 0, index;
        Vector buffer = new Vector(10, 10);  /* words are added here */
        while(start < s.length())
        {
            int nextStart;
            String word;
            if( (index = s.indexOf(" ", start)) == -1 )
            {
                nextStart = s.length();
                word = s.substring(start, s.length());
            }
            else
            {
                word = s.substring(start, index);
                nextStart = index+1;
            }
            start = nextStart;
            buffer.addElement(word);
            n++;
        }
        result = new String[n];
        for(int i=0; i < n; i++)
        {
            result[i] = (String)buffer.elementAt(i);
        }
        return result;
    }

    /**
     * Stops at the first image that fails to load, leaving that icon field and all later ones as
     * they were, and reports the failure through Assert.check.
     */
    private static void loadIcons() throws Exception
    {
        try
        {
            for(int n = 0; n < 7; n++)
            {
                String fileName = "/icons/online" + n + ".png";
                onlineIcons[n] = Image.createImage(fileName);
            }
            gpsIcons[0] = Image.createImage("/icons/g_open.png");
            gpsIcons[1] = Image.createImage("/icons/g_closed.png");
            gpsRedImage = Image.createImage("/icons/gps_red.png");
            gpsOkImage = Image.createImage("/icons/gps_ok.png");
            globeImage = Image.createImage("/icons/globe.png");
            flagImage = Image.createImage("/icons/flag.png");
        }
        catch(Exception e)
        {
            Assert.check(false, "Failed to load resources");
        }
    }

    /** Convert UTF-8 string to raw 8-bit chars.
      * Useful to embed UTF-8 chars in url strings. */
    public static String toUtf8Chars(String s)
    {
        // Each UTF-8 byte becomes one char. Bytes above 127 are negative in Java and widen to
        // chars from 0xFF80 upward; fromUtf8Chars keeps only the low 8 bits, which turns them back
        // into the same bytes. If UTF-8 is unsupported, the input comes back unchanged.
        byte[] arr = null;
        try
        {
            arr = s.getBytes("UTF-8");
        }
        catch(Exception e)
        {
            return s;
        }
        String buffer = new String();
        for(int n = 0; n < arr.length; n++)
        {
            buffer += (char)arr[n];
        }
        return buffer;
    }

    /** Convert raw 8-bit chars in string to UTF-8 string. */
    public static String fromUtf8Chars(String s)
    {
        // Each char is cut to its low 8 bits, so this reverses toUtf8Chars; if decoding throws, s
        // is returned as given.
        byte[] arr = new byte[s.length()];
        for(int n = 0; n < s.length(); n++)
        {
            arr[n] = (byte)s.charAt(n);
        }
        String result = null;
        try
        {
            result = new String(arr, "UTF-8");
        }
        catch (Exception e)
        {
            result = s;
        }
        return result;
    }

    /** Url-encode a string. */
    public static String urlEncode(String s)
    {
        // Digits, ASCII letters and the char with code 0x7F pass through unchanged. Every other
        // char is cut to its low byte and written as % plus two lowercase hex digits: a space
        // (0x20) becomes "%20", and a tab (0x09) becomes "%09" after padding. Chars above 0xFF
        // lose their upper bits; urlEncodeUtf8 encodes the full UTF-8 bytes instead.
        StringBuffer buffer = new StringBuffer();
        for(int n = 0; n < s.length(); n++)
        {
            if( (s.charAt(n)>='0' && s.charAt(n)<='9')
                ||(s.charAt(n)>='A' && s.charAt(n)<='Z')
                ||(s.charAt(n)>='a' && s.charAt(n)<='z')
                || s.charAt(n)=='\177' )
            {
                buffer.append(s.charAt(n));
            }
            else
            {
                String ch = Integer.toHexString(App.toUnsigned((byte)s.charAt(n)));  /* code should fit in one byte for normal chars */
                if(ch.length() == 1)  /* add 0 because % needs 2 digits codes */
                    ch = "0" + ch;
                buffer.append("%" + ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Maps a signed byte into 0..255; e.g. (byte)0xC3, which is -61, becomes 195.
     */
    private static int toUnsigned(byte b)
    {
        return b & 255;  /* (2^8)-1 */
    }

    private static String formatIndexed(String[] patterns, int argument)
    {
        return formatWith( patterns, argument + "" );
    }

    /**
     * Takes the current language's pattern and replaces its first "%x%" with the argument; e.g.
     * "%x% min ago" with "5" gives "5 min ago". Each pattern must contain the marker, because
     * indexOf returning -1 makes substring throw.
     */
    public static String formatWith(String[] patterns, String argument)
    {
        String pattern = patterns[langIndex];
        int x = pattern.indexOf("%x%");
        return pattern.substring(0, x) + argument + pattern.substring(x+3, pattern.length());
    }

    /** Shows a time distance as a string. */
    public static String timeAgo(long t)
    {
        // Picks the largest unit whose threshold the value reaches, using integer division: 90 s
        // gives 1 minute, 7200 s gives 2 hours and 200000 s gives 2 days. A time in the future
        // clamps to 0 seconds.
        int seconds = (int)((System.currentTimeMillis()-t) / 1000);
        if(seconds < 0)
        {
            seconds = 0;
        }
        if(seconds < 60)
        {
            return App.formatIndexed(LocaleStrings.lastUpdateSeconds, seconds);
        }
        if(seconds < 3600)
        {
            return App.formatIndexed(LocaleStrings.lastUpdateMinutes, seconds/60);
        }
        if(seconds < 86400)
        {
            return App.formatIndexed(LocaleStrings.lastUpdateHours, seconds/60/60);
        }
        return App.formatIndexed(LocaleStrings.lastUpdateDays, seconds/60/60/24);
    }

    /**
     * Fills the box one row short at top and bottom, then draws the top and bottom rows one pixel
     * in from each side. This leaves the four corner pixels unpainted, so the box looks rounded.
     * It uses the current color of g.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        g.fillRect(x, y+1, width, height-2);
        g.drawLine(x+1, y, x+width-2, y);
        g.drawLine(x+1, y+height-1, x+width-2, y+height-1);
    }

    /** Returns 0 if the settings form was dismissed, 2 if the location was sent, else 1. */
    public static int ensureLocation(Displayable caller) throws Exception
    {
        // With locationDevice at 0, sendHere would do nothing, so the settings form is shown first
        // and the caller's screen is restored afterwards.
        if(App.settings.locationDevice == 0)
        {
            SettingsForm settings = new SettingsForm(App.commandSource);
            if(settings.showAndWait() == 0)
            {
                return 0;
            }
            App.show(caller);
        }
        // If the settings left locationDevice at 0, sendHere returns false and this returns 1.
        if(sendHere(true))
        {
            return 2;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Returns true only when the location service gave a point and a message with the account
     * email and coordinates went through frcClient. With no device set, or no point yet, it
     * returns false. It alerts only for the missing point, and only when showAlert is set.
     */
    public static boolean sendHere(boolean showAlert)
    {
        boolean result = false;
        if(App.settings.locationDevice != 0)  /* do location request and send location message */
        {
            GeoPoint address = null;
            address = App.locationService.getPoint();
            if(address == null)
            {
                if(showAlert)
                {
                    App.alert(LocaleStrings.locationDeviceNotReady[langIndex]);
                }
                return result;
            }
            String message = "I am here: http://www.vendor.example/imhereloc.php?email=" + App.urlEncode(App.account.email)
                + "&lat=" + address.lat
                + "&long=" + address.lon;
            App.frcClient.sendMessage(message);
            result = true;
        }
        return result;
    }

    /** Extracts text content from all given xml tags. */
    public static Vector parseTags(String tag, String text)
    {
        // Each pass finds both the next opening tag and the next self-closing form from offset,
        // and handles whichever comes first; the do-while(false) is only a block that break can
        // leave. Only the exact forms "<n>" and "<n />" match. Example with tag "n" and text
        // "<n>a</n><n />": the opening tag at 0 wins, "a" is collected and offset moves to 4. Then
        // only the empty form at 8 remains, so "" is added and offset becomes 13, the end.
        Vector result = new Vector();
        for(int offset = 0; offset < text.length(); )
        {
            String separate = "<" + tag + ">";
            String empty = "<" + tag + " />";
            int nextSep = text.indexOf(separate, offset),
                nextEmpty = text.indexOf(empty, offset);
            do
            {
                if(nextSep == -1 && nextEmpty == -1)
                {
                    offset = text.length();
                    break;
                }
                else if(nextSep != -1 && nextEmpty == -1)
                {
                    offset = collectUntilClose(text, nextSep+separate.length(), result, tag);
                    break;
                }
                else if(nextSep == -1 && nextEmpty != -1)
                {
                    System.out.println("skip1 " + tag);
                    result.addElement("");  /* empty tag */
                    offset = nextEmpty + empty.length();
                    break;
                }
                else if(nextSep < nextEmpty)
                {
                    offset = collectUntilClose(text, nextSep+separate.length(), result, tag);
                    break;
                }
                else  /* nextEmpty < nextSep */
                {
                    System.out.println("skip2 " + tag);
                    result.addElement("");  /* empty tag */
                    offset = nextEmpty + empty.length();
                    break;
                }
            }
            while(false);
        }
        return result;
    }

    /** Returns end of text if the closing tag is not found. */
    private static int collectUntilClose(String text, int from, Vector result, String tag)
    {
        // Returns the index where the closing tag starts, not the index after it; the next search
        // from there cannot match an opening tag at that spot. The content is taken raw, with no
        // entity decoding.
        String closeTag = "</" + tag + ">";
        int end = text.indexOf(closeTag, from);
        if( end != -1 )
        {
            result.addElement(text.substring(from, end));
            return end;
        }
        else  /** syntax error */
        {
            return text.length();
        }
    }

    /**
     * Encodes the text's UTF-8 bytes and keeps only digits and ASCII letters; e.g. "é" is the
     * bytes 0xC3 0xA9 and becomes "%c3%a9", since toHexString yields lowercase. If UTF-8 is
     * unavailable, the literal "coding_error" is returned instead of throwing.
     */
    public static String urlEncodeUtf8(String text)
    {
        StringBuffer buffer = new StringBuffer();
        byte[] utf8 = null;
        try
        {
            utf8 = text.getBytes("UTF-8");
        }
        catch(Exception e)  /* unlikely but possible */
        {
            return "coding_error";
        }
        for(int x = 0; x < utf8.length; x++)
        {
            byte b = utf8[x];
            if( (b>='0' && b<='9')
                ||(b>='A' && b<='Z')
                ||(b>='a' && b<='z') )
            {
                buffer.append((char)b);
            }
            else
            {
                int intVal = b;
                if(intVal < 0)  /* Java byte signed. Make it unsigned */
                    intVal += 256;  /* 2^8 */
                String ch = Integer.toHexString(intVal);
                if(ch.length() == 1)  /* add 0 because % needs 2 digits codes */
                    ch = "0" + ch;
                buffer.append("%" + ch);
            }
        }
        return buffer.toString();
    }

    /** Returns false if user aborts this form */
    public static boolean requireConfirm(boolean input) throws Exception
    {
        // Returns false with no dialog when input is false, so loops can pass (c == exitCommand)
        // on every poll and the exit question appears only for the exit command.
        if( !input )
        {
            return false;
        }
        return App.confirm( LocaleStrings.exitConfirm[langIndex], false );
    }
}
