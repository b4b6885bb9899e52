/*
 * Speaks a line-based command protocol to an HTTP bridge server for a chat and location-sharing
 * client. login tries each configured host in turn, follows redirects, and then starts a worker
 * thread that polls the server. Outgoing commands collect in a shared buffer as numbered,
 * length-prefixed, URL-encoded entries and ride along with the next "get" poll. Each reply is
 * split into counted-argument commands that update contacts, sessions, invitations and chat text.
 * Chat messages carrying photo or location links are diverted into queues that processPhotoQueue
 * drains on the caller's thread, and the poll interval shortens after recent activity.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class FrcClient implements Runnable {

    /**
     * Index into App.frcHosts of the host in use. login resets it to 0 and moves it forward when a
     * host fails.
     */
    private int serverIndex = 0;

    /**
     * Host used to build request URLs. During login a redirect target replaces it without changing
     * serverIndex.
     */
    private String host = App.frcHosts[serverIndex];

    /**
     * Elapsed-millisecond time of the last session activity. checkTimeouts closes the session once
     * 600000 ms (10 minutes) pass without an update.
     */
    private int lastServerTime = 0;

    /**
     * Image decoded by the last image request. processPhotoQueue shows it and then sets it back to
     * null.
     */
    private Image photo;

    /**
     * Photo-link messages added by the polling thread in interceptMessage and removed by
     * processPhotoQueue. Access is synchronized on the Vector itself.
     */
    private Vector photoMessages = new Vector();

    /**
     * Location-link messages queued while notifyMode is 0. processLocationQueue drains them under
     * this Vector's lock.
     */
    private Vector locationMessages = new Vector();

    /**
     * Starts true, so the first updateState call with a run state other than 3 sends "online".
     */
    private boolean busy = true;
    /**
     * Cleared by an rnso or rnse reply, which ends the wait loop in requestNewSession.
     */
    private boolean waitingRing;
    /**
     * Set when the user abandons the new-session wait, so a late rnso reply does not set
     * sessionId.
     */
    private volatile boolean ringCancelled = false;

    /**
     * Cleared by an ice or ico reply, which ends the wait loop in inviteContact.
     */
    private boolean inviteWaiting = false;

    /**
     * Set by logout. The run loop exits at its next check.
     */
    private boolean closed = false;
    /**
     * Milliseconds the worker waits between polls. adjustPollDelay sets it to 3000, 10000 or
     * 30000.
     */
    private volatile int pollDelay = 10000;
    /**
     * Time of the last wakeWorker call. adjustPollDelay measures idle time from it, not from the
     * last poll.
     */
    private volatile int lastPollTime = App.elapsedMillis();
    /**
     * Number read from each "ok" reply and sent back as f_nr on the next poll.
     */
    private int fileCount = 0;
    /**
     * Count of consecutive failed polls. A successful reply resets it, and checkTimeouts asserts
     * it stays at 6 or below.
     */
    private volatile int failCount = 0;
    /**
     * Set by an "ss" command. processInvite then clears sessionId.
     */
    private volatile boolean sessionExpired = false;
    public ChatCanvas chatCanvas = null;
    /**
     * Latest ring invitation, or one whose sessionId is null when none is pending. Guarded by
     * requestLock because the polling thread replaces it while processInvite reads it.
     */
    private Invitation pendingRequest = new Invitation(this, null, null);
    private Object requestLock = new Object();
    /**
     * Current chat session id, or null when there is none. Sessions started through rns use the
     * placeholder "dummy".
     */
    public volatile String sessionId = null;

    /**
     * Time of the last sendHere keep-alive sent while a session is open in mode 3.
     */
    private int lastKeepAlive = 0;

    /**
     * Encoded commands not yet sent. It is also the lock for pendingCount and for the snapshot
     * taken in pollServer.
     */
    private StringBuffer pendingBuffer = new StringBuffer();
    private int pendingCount = 0;
    /**
     * Number stamped on each queued command. It grows by one per command and is never reset.
     */
    private int sequence = 0;

    /**
     * Both request methods synchronize on this object, so a request in flight blocks the notify
     * calls in wakeWorker and sendCommand until it returns.
     */
    private synchronized String sendRequest(String queryString, StreamWritable body, boolean isImage, String overrideUrl) {
        return doRequest(queryString, body, isImage, overrideUrl);
    }

    /**
     * Returns the reply body after App.unescape. On failure it returns a "connection-problem"
     * string naming the stage: write, postwrite or read. Read errors are caught silently, so
     * whatever result holds at that point is returned. For photos that is "error reading photo",
     * or the body text when it does not decode as an image. Requests from all threads also
     * serialize on App.lock.
     */
    private synchronized String doRequest(String queryString, StreamWritable body, boolean isImage, String overrideUrl) {
        HttpConnection httpConnection = null;
        DataOutputStream dataOut = null;
        DataInputStream dataIn = null;
        System.gc();
        // Returned unchanged if building or opening the connection throws.
        String result = "connection-problem write";
        synchronized (App.lock) {
            try {
                try {
                    // The URL is built from the current host and the query. A non-null overrideUrl
                    // replaces it completely, which is how photos are fetched from another host.
                    String urlTemplate = "http://" + host + "/frc_bridge/frc_bridge?" + queryString;
                    if (overrideUrl != null) {
                        urlTemplate = overrideUrl;
                    }
                    // Raw char 127, the field separator in commands, is sent as %7f.
                    String url0 = App.replaceChar((char) 127, "%7f", urlTemplate);
                    // the login URL carries the encoded password and is not logged
                    if (url0.indexOf("pass2=") == -1) {
                        System.out.println("url0=" + url0);
                    }
                    httpConnection = (HttpConnection) Connector.open(url0);
                    httpConnection.setRequestProperty("Cache-Control", "no-cache");
                    httpConnection.setRequestProperty("Cache-Control", "max-age=0");
                    httpConnection.setRequestProperty("Pragma", "no-cache");
                    httpConnection.setRequestProperty("Content-type", "application/x-emsn");
                    // Requests without a body use GET; those with a StreamWritable body use POST.
                    if (body == null) {
                        httpConnection.setRequestMethod(HttpConnection.GET);
                    } else {
                        httpConnection.setRequestMethod(HttpConnection.POST);
                    }
                } catch (Exception e) {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                    return result;
                }
                // The body writes itself through writeTo. If that fails, the connection is closed
                // and nothing is read back.
                if (body != null) {
                    try {
                        dataOut = new DataOutputStream(httpConnection.openOutputStream());
                        body.writeTo(dataOut);
                    } catch (Exception e) {
                        if (dataOut != null) {
                            dataOut.close();
                        }
                        if (httpConnection != null) {
                            httpConnection.close();
                        }
                        return "connection-problem postwrite";
                    }
                }
                // From here on, any read failure leaves this value, which still passes through
                // App.unescape below.
                result = "connection-problem read";
                try {
                    Thread.sleep(100);
                    // Calling getResponseCode makes the request complete. The status itself is not
                    // checked, so error pages are read like any other body.
                    httpConnection.getResponseCode();
                    // getLength returns -1 when the server gives no length. Any len of 0 or less
                    // is read byte by byte until the end of the stream.
                    int len = (int) httpConnection.getLength();
                    dataIn = httpConnection.openDataInputStream();
                    byte[] d = null;

                    ByteArrayOutputStream bis = new ByteArrayOutputStream();
                    if (isImage) {
                        result = "error reading photo";
                        if (len <= 0) {
                            int b;
                            while ((b = dataIn.read()) != -1) {
                                bis.write((byte) b);
                            }
                            bis.flush();
                            d = bis.toByteArray();
                            bis.close();
                        } else {
                            d = new byte[len];
                            dataIn.readFully(d);
                        }
                        // If decoding fails, the bytes are kept as text, usually a server message.
                        // The exception is rethrown so "ok " is never set, and the empty catch
                        // below lets that text be returned.
                        try {
                            photo = Image.createImage(d, 0, d.length);
                            result = "ok ";
                        } catch (Exception e) {
                            result = new String(d);
                            throw e;
                        }
                    } else if (len <= 0) {
                        int b;
                        StringBuffer b0 = new StringBuffer();
                        while ((b = dataIn.read()) != -1) {
                            // Each byte becomes one char, with no charset decoding.
                            b0.append((char) b);
                        }
                        result = new String(b0);
                    } else {
                        d = new byte[len];
                        dataIn.readFully(d);
                        result = new String(d);
                    }
                } catch (Exception ex) {
                }

                // An IOException from any close falls to the outer catch, which returns
                // "connection-problem read".
                if (dataOut != null) {
                    dataOut.close();
                }
                if (dataIn != null) {
                    dataIn.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }

                result = App.unescape(result);
                System.out.println(result);
                return result;
            } catch (IOException e) {
            }
        }
        return "connection-problem read";
    }

    /**
     * Only network value 1 adds an nw parameter to the login query.
     */
    private static String networkParam() {
        switch (App.account.network) {
        case 1:
            return "&nw=yahoo";
        default:
            return "";
        }
    }

    /**
     * Rotates a character within printable ASCII 33..126, a range of 94 characters, and leaves
     * others unchanged. Shifts here never exceed 24, so one wrap is enough. For example, '~' (126)
     * shifted by +3 gives 129 - 94 = 35, which is '#'.
     */
    private static char shiftChar(char c, int shift) {
        if (c < 33 || c > 126) {
            return c;
        }
        char c2 = (char) (c + shift);
        if (c2 < 33) {
            c2 = (char) (c2 + 94);
        }
        if (c2 > 126) {
            c2 = (char) (c2 - 94);
        }
        return c2;
    }

    // Obfuscates the password with a rotating, alternating character shift;
    // the first two characters carry the shift parameters.
    private static String encodeString(String str) {
        Random rand = new Random();
        // Both parameters fall in 6..25. They are sent as the letters 'g'..'z' in the first two
        // output characters.
        int intStep = Math.abs(rand.nextInt()) % 20 + 6;
        int intInit = Math.abs(rand.nextInt()) % 20 + 6;
        int step = intInit - 1;
        int sign = 1;
        // Reading starts at a rotated index. An empty str makes this modulo throw
        // ArithmeticException.
        int idx = intStep % str.length();
        StringBuffer encrypted = new StringBuffer();
        encrypted.append((char) (intStep + 97));
        encrypted.append((char) (intInit + 97));
        // Shifts alternate in sign and shrink from intInit-1 down to 0, then restart. For example,
        // "abc" with intStep 7 and intInit 8 starts at index 1 and reads b, c, a with shifts +7,
        // -6, +5. After the "hi" prefix this gives "hii]f".
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(idx);
            int m = step * sign;
            encrypted.append(shiftChar(c, m));
            idx = (idx + 1) % str.length();
            sign *= -1;
            step--;
            if (step < 0) {
                step = intInit - 1;
            }
        }
        return encrypted.toString();
    }

    /**
     * Tries hosts from index 0. A connection problem moves straight to the next host. Any other
     * reply that is neither "ok " nor "redirect " also moves on, and on the last host it throws
     * with the unescaped reply. A redirect replaces host and logs in again. The worker thread
     * starts only after the loop ends without a throw.
     */
    public final void login(String email, String pass2) throws Exception {
        String response = null;
        serverIndex = 0;

        host = App.frcHosts[serverIndex];

        for (boolean contLoop = true; contLoop;) {
            boolean contParse = false;
            while (!contParse) {
                String phone;
                try {
                    // The platform name is URL-encoded. If the property is missing or encoding
                    // throws, "j2me" is used.
                    phone = App.urlEncode(System.getProperty("microedition.platform"));
                } catch (Exception e) {
                    phone = "j2me";
                }
                if (phone == null) {
                    phone = "j2me";
                }

                // Stored user id, sent along when present.
                String frc_rms_uid = (new UserFile()).readUserFile();
                String frc_uid_s = "";
                if (frc_rms_uid != null) {
                    frc_uid_s = "&ui=" + frc_rms_uid;
                }
            
                // The password goes out only in encodeString form. doRequest skips logging any URL
                // containing pass2=.
                response = sendRequest("cmd=login&version=608"
                        + frc_uid_s
                        + "&ab=" + "t"
                        + "&email=" + App.urlEncode(email)
                        + "&pass2=" + App.urlEncode(encodeString(pass2))
                        + "&phone=" + phone
                        + "&ad_ware=1"
                        + networkParam(), null, false, null);
                // Retries only while another host remains. On the last host, a connection problem
                // falls through to the status check below and is thrown there.
                String[] parts = App.splitWords(response);
                if (parts != null && parts.length > 0
                        && parts[0].startsWith("connection-problem")
                        && serverIndex < App.frcHosts.length - 1) {
                    serverIndex++;

                    host = App.frcHosts[serverIndex];

                    continue;
                }
                contParse = true;
            }
            if (!response.startsWith("ok ") && !response.startsWith("redirect ")) {
                if (serverIndex < App.frcHosts.length - 1) {
                    serverIndex++;

                    host = App.frcHosts[serverIndex];

                    continue;
                }
                throw new Exception(App.unescapePercent(response));
            }
            // A non-null result from parseRedirect becomes the new host, and the outer loop logs
            // in again against it.
            String newUrl = App.contactList.parseRedirect(response);
            if (newUrl != null) {

                host = newUrl;

            } else {
                contLoop = false;
            }
        }
        startWorker();

    }

    /**
     * closed is set before the request, so the worker stops after its current wait. The logout
     * request is sent directly rather than queued.
     */
    public final void logout() {
        closed = true;
        try {
            sendRequest("cmd=logout&index=" + App.contactList.index
                    + "&checksum=" + App.contactList.checksum, null, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queued without waking the worker, so it leaves with the next regular poll. The local list
     * changes at once.
     */
    public final void removeContact(ContactItem contact) {
        queueCommand("rem\u007f" + contact.email + '\u007f' + App.toUtf8Chars(contact.label));
        App.contactList.removeContact(contact);
    }

    /**
     * Run state 3 queues "busy" without waking the worker, and any other state sends "online" at
     * once. The busy flag stops repeats of the same state.
     */
    public final void updateState() {
        if (App.runState.value == 3) {
            if (busy) {
                return;
            }
            queueCommand("state\u007f" + "busy");
            busy = true;
        } else {
            if (!busy) {
                return;
            }
            sendCommand("state\u007fonline");
            busy = false;
        }
    }

    /**
     * The server's answer comes back later as an eADD command, handled by handleEadd.
     */
    public final void addContact(String email) {
        sendCommand("add\u007f" + email);
    }

    /**
     * Sends rns, then checks the form every 300 ms until an rnso or rnse reply clears waitingRing
     * or the user picks a choice. It returns true only when rnso arrived first and left sessionId
     * set.
     */
    public final boolean requestNewSession() throws Exception {
        ringCancelled = false;
        int choice = 0;
        waitingRing = true;
        sendCommand("rns");
        lastServerTime = App.elapsedMillis();
        WaitForm form = new WaitForm(LocaleStrings.waitingNewSession[App.langIndex], 3000, LocaleStrings.selectImHereHelp[App.langIndex]);
        while (waitingRing && choice == 0) {
            choice = form.getChoice();
            Thread.sleep(300);
        }
        if (choice > 0) {
            // The user quit the wait. Setting sessionId to "dummy" makes closeSession send cs and
            // reset it to null, so the method returns false.
            ringCancelled = true;
            sessionId = "dummy";
            closeSession();
        }
        form.refresh();
        if (sessionId != null) {
            return true;
        }
        return false;
    }

    /**
     * Waits until an ice or ico reply clears inviteWaiting or the user picks a choice. Returns
     * true only when the server reply ended the wait.
     */
    public final boolean inviteContact(ContactItem contact) throws Exception {
        int choice = 0;
        inviteWaiting = true;
        sendCommand("ic\u007f" + contact.email);
        lastServerTime = App.elapsedMillis();
        WaitForm form = new WaitForm(LocaleStrings.waitingInvitation[App.langIndex], 0, null);
        while (inviteWaiting && choice == 0) {
            choice = form.getChoice();
            Thread.sleep(300);
        }
        form.refresh();
        if (App.settings.mode == 2) {
            App.sendHere(false);
        }
        if (choice == 0) {
            return true;
        }
        return false;
    }

    /**
     * Records activity, so adjustPollDelay picks the 3000 ms interval. The worker is woken only
     * when its current delay is longer than that.
     */
    private void wakeWorker() {
        lastPollTime = App.elapsedMillis();
        if (pollDelay > 3000) {
            synchronized (this) {
                notify();
            }
        }
    }

    private void startWorker() {
        new Thread(this).start();
    }

    /**
     * Picks the interval from idle time since the last wakeWorker call. For example, 15 s idle
     * gives 3000 ms, 45 s gives 10000 ms and 2 minutes gives 30000 ms.
     */
    private void adjustPollDelay() {
        int now = App.elapsedMillis();
        int delta = now - lastPollTime;
        if (delta < 20000) {
            pollDelay = 3000;
        } else if (delta < 60000) {
            pollDelay = 10000;
        } else {
            pollDelay = 30000;
        }
    }

    /**
     * Returns the text up to the next space, with pos just past the run of spaces that follows. If
     * no space remains, text is null and pos is -1, so a final word without a trailing space is
     * never returned. For example, in "ok 3  x" from index 3, text is "3" and pos is 6.
     */
    private Token parseToken(String data, int fromIndex) {
        Token tk = new Token();
        tk.text = null;
        tk.pos = data.indexOf(' ', fromIndex);
        if (tk.pos != -1) {
            tk.text = data.substring(fromIndex, tk.pos);
            boolean eatSpaces = true;
            while (tk.pos < data.length() - 1 && eatSpaces) {
                char c = data.charAt(tk.pos + 1);
                if (c != ' ') {
                    eatSpaces = false;
                } else {
                    tk.pos++;
                }
            }
            tk.pos++;
        }
        return tk;
    }

    /**
     * A command is a count followed by that many space-terminated arguments, with args[0] as the
     * name. For example, "2 FLN a@b " gives args {FLN, a@b}. Returns the position after the
     * command, or -1 when no count token is left, which ends the loop in processResponse.
     */
    private int processCommand(String data, int idx) throws Exception {
        Token token = parseToken(data, idx);
        if (token.pos == -1) {
            return -1;
        }
        // A count that is not a number throws here. processResponse catches it and reports the
        // reply as failed.
        int length = Integer.parseInt(token.text);
        String[] args = new String[length];
        for (int i = 0; i < length; i++) {
            token = parseToken(data, token.pos);
            args[i] = token.text;
        }
        // Unknown command names are skipped, and the returned position still moves past their
        // arguments.
        if (args[0].compareTo("ILN") == 0) {
            handleOnline(args);
        } else if (args[0].compareTo("FLN") == 0) {
            handleOffline(args);
        } else if (args[0].compareTo("NLN") == 0) {
            handleNewLogin(args);
        } else if (args[0].compareTo("eRNG") == 0) {
            handleRing(args);

        } else if (args[0].compareTo("ice") == 0) {
            App.alert(LocaleStrings.invitationFailed[App.langIndex]);
            inviteWaiting = false;

        } else if (args[0].compareTo("ico") == 0) {
            inviteWaiting = false;

        } else if (args[0].compareTo("ss") == 0) {
            // Acted on later by processInvite, which clears sessionId.
            sessionExpired = true;

        } else if (args[0].compareTo("BYE") == 0) {
            if (args.length >= 1) {
                ContactItem contact = App.contactList.findContact(args[1]);
                if (contact != null) {
                    chatCanvas.appendText(contact.displayText + LocaleStrings.leftSuffix[App.langIndex]);
                }
            }

        } else if (args[0].compareTo("JOI") == 0) {
            if (args.length >= 2) {
                chatCanvas.appendText(App.fromUtf8Chars(App.unescapePercent(args[2])) + " joins");
            }

        } else if (args[0].compareTo("eADD") == 0) {
            handleEadd(args);

        } else if (args[0].compareTo("rnso") == 0) {
            // An rnso that arrives after the user abandoned the wait does not open a session.
            if (!ringCancelled) {
                sessionId = "dummy";
            }
            waitingRing = false;

        } else if (args[0].compareTo("rnse") == 0) {
            sessionId = null;
            waitingRing = false;

        } else if (args[0].compareTo("am") == 0) {
            System.out.println("ad=" + App.fromUtf8Chars(App.unescapePercent(args[1])));
            String ad = App.fromUtf8Chars(App.unescapePercent(args[1]));
            App.account.addAd(ad);

        } else if (args[0].compareTo("file_send_cancelled") == 0) {
            chatCanvas.appendText(LocaleStrings.photoSendCancelled[App.langIndex]);

        } else if (args[0].compareTo("eMSG") == 0) {
            // The message body is not split on spaces. args[2] gives its length, and the body
            // starts one character past token.pos. For example, with token.pos 20 and length 5,
            // the body is data[21..26) and parsing resumes at 27.
            lastServerTime = App.elapsedMillis();
            wakeWorker();
            String contact = args[1];
            int messageLen = Integer.parseInt(args[2]);
            int fromIdx = token.pos + 1;
            int toIdx = fromIdx + messageLen;
            token.pos += messageLen + 2;
            String msg = data.substring(fromIdx, toIdx);
            contact = App.fromUtf8Chars(App.unescapePercent(contact));

            // photo and location messages are handled separately
            if (!interceptMessage(msg, contact)) {
                // Sender names longer than 12 characters are cut to 12 and followed by "...".
                String displayableName = contact.length() > 12 ? contact.substring(0, 12) + "..." : contact;
                String label = ">>" + displayableName + ": ";

                chatCanvas.appendText(label + '\uffff' + App.fromUtf8Chars(msg) + " " + '\ufffe');
            }
        }

        return token.pos;
    }

    /**
     * An args[1] of "none" means the add failed. Otherwise args[1] is the contact's address and
     * args[2] its percent-escaped display name.
     */
    private static void handleEadd(String[] args) {
        if (args[1].compareTo("none") == 0) {
            App.alert(LocaleStrings.addContactFailed[App.langIndex]);
        } else {
            String name = App.fromUtf8Chars(App.unescapePercent(args[2]));
            App.alert(LocaleStrings.addingContactPrefix[App.langIndex] + name);
            App.contactList.addContact(args[1], name, 0);
            App.contactList.dirty = true;
        }
    }

    /**
     * Replaces any invitation still pending. args[1] is the session id and args[2] the escaped
     * name.
     */
    private void handleRing(String[] args) {
        String name = App.fromUtf8Chars(App.unescapePercent(args[2]));
        synchronized (requestLock) {
            pendingRequest = new Invitation(this, args[1], name);
        }
    }

    /**
     * Works on a copy of pendingRequest taken under the lock. If the user accepts with no open
     * session, it sends ns. If a session is open, it first queues cs for the old one and resets
     * the canvas, then sends ns. Declining sends "is" with the offered id. Returns true only when
     * a new session was started.
     */
    public final boolean processInvite() throws Exception {
        if (sessionExpired) {
            sessionId = null;
            sessionExpired = false;
        }
        Invitation req;
        synchronized (requestLock) {
            req = new Invitation(this, pendingRequest);
        }
        boolean result = false;
        if (req.sessionId != null) {
            if (App.runState.value == 3) {
                chatCanvas.flushPaint();
            }
            if (sessionId == null) {
                if (App.confirm(req.name + LocaleStrings.inviteChatSuffix[App.langIndex], true)) {
                    WaitForm form = new WaitForm(LocaleStrings.startingSession[App.langIndex], 3000, LocaleStrings.selectImHereHelp[App.langIndex]);
                    form.close();
                    wakeWorker();
                    sessionId = req.sessionId;
                    sendCommand("ns\u007f" + sessionId);
                    if (App.settings.mode == 2) {
                        App.sendHere(false);
                    }
                    lastServerTime = App.elapsedMillis();
                    result = true;
                } else {
                    wakeWorker();
                    sendCommand("is\u007f" + req.sessionId);
                }
            } else {
                String msg = req.name + LocaleStrings.inviteChatSuffix[App.langIndex]
                        + LocaleStrings.currentSessionClosedSuffix[App.langIndex];
                if (App.confirm(msg, true)) {
                    WaitForm form = new WaitForm(LocaleStrings.startingSession[App.langIndex], 3000, LocaleStrings.selectImHereHelp[App.langIndex]);
                    form.close();
                    wakeWorker();
                    // cs is queued before ns is sent. Both therefore travel in the same batch with
                    // increasing sequence numbers.
                    queueCommand("cs\u007f" + sessionId);
                    chatCanvas.reset();
                    sessionId = req.sessionId;
                    sendCommand("ns\u007f" + sessionId);
                    lastServerTime = App.elapsedMillis();
                    result = true;
                } else {
                    wakeWorker();
                    sendCommand("is\u007f" + req.sessionId);
                }
            }
            synchronized (requestLock) {
                // The pending invitation is cleared only if it still holds the id handled here,
                // compared with == as the same String object. A ring that arrived during the
                // dialog stays pending.
                if (pendingRequest.sessionId == req.sessionId) {
                    pendingRequest.sessionId = null;
                }
            }
        }
        return result;
    }

    /**
     * Does nothing when there is no session. Otherwise it sends cs at once and clears the local
     * session state.
     */
    public final void closeSession() {
        if (sessionId != null) {
            wakeWorker();
            sendCommand("cs\u007f" + sessionId);
            sessionId = null;
            chatCanvas.reset();
        }
    }

    /**
     * ILN layout: args[2] is the status, args[3] the address and args[4] the escaped label. The
     * arity check comes before any indexing, and the list is marked changed even when the contact
     * is unknown.
     */
    private static void handleOnline(String[] args) throws Exception {
        Assert.check(args.length >= 6, "Incorrect ILN message");
        System.out.println("ILN: " + args[3] + " " + args[2]);
        ContactItem contact = App.contactList.findContact(args[3]);
        if (contact != null) {
            contact.statusIcon = ContactList.parseStatus(args[2]);
            contact.setLabel(App.fromUtf8Chars(App.unescapePercent(args[4])));
        }
        App.contactList.changed = true;
    }

    /**
     * FLN sets the contact's status icon to 2. args[1] is the address.
     */
    private static void handleOffline(String[] args) throws Exception {
        Assert.check(args.length >= 2, "Incorrect FLN message");
        ContactItem contact = App.contactList.findContact(args[1]);
        if (contact != null) {
            contact.statusIcon = 2;
        }
        App.contactList.changed = true;
    }

    /**
     * NLN layout: args[1] is the status, args[2] the address and args[3] the escaped label.
     */
    private static void handleNewLogin(String[] args) throws Exception {
        Assert.check(args.length >= 5, "Incorrect NLN message");
        ContactItem contact = App.contactList.findContact(args[2]);
        if (contact != null) {
            contact.statusIcon = ContactList.parseStatus(args[1]);
            contact.setLabel(App.fromUtf8Chars(App.unescapePercent(args[3])));
        }
        App.contactList.changed = true;
    }

    /**
     * "error" returns false. "ok <fileCount> <word> <commands>" stores fileCount, skips the third
     * word, runs every command, and returns true. Any other first word, or any exception, returns
     * false, which counts as a failed poll.
     */
    private boolean processResponse(String data) throws Exception {
        try {
            Token token = parseToken(data, 0);
            int idx = token.pos;
            if (token.text.compareTo("error") == 0) {
                parseToken(data, idx);
                return false;
            } else if (token.text.compareTo("ok") == 0) {
                token = parseToken(data, idx);
                fileCount = Integer.parseInt(token.text);
                token = parseToken(data, token.pos);
                idx = token.pos;
                while (idx != -1) {
                    idx = processCommand(data, idx);
                }
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * More than 6 consecutive failed polls fail the check with the connection-lost message. While
     * a session is open, mode 3 sends a sendHere every 60000 ms, and 600000 ms without activity
     * closes the session.
     */
    public final void checkTimeouts() throws Exception {
        Assert.check(failCount <= 6, LocaleStrings.connectionLost[App.langIndex]);
        if (sessionId != null && App.settings.mode == 3) {
            int now = App.elapsedMillis();
            if (now - lastKeepAlive > 60000) {
                lastKeepAlive = App.elapsedMillis();
                App.sendHere(false);
            }
        }
        if (sessionId != null) {
            int now = App.elapsedMillis();
            if (now - lastServerTime > 600000) {
                closeSession();
            }
        }
    }

    // Appends a numbered command to the batch sent with the next poll.
    private void queueCommand(String d) {
        String d0;
        if (d != null) {
            d0 = sequence + "" + '\u007f' + d;
            d0 = "\u007f" + d0.length() + '\u007f' + App.urlEncode(d0);
            synchronized (pendingBuffer) {
                pendingBuffer.append(d0);
                pendingCount++;
            }
            sequence++;
        }
    }

    /**
     * Unlike queueCommand, this also wakes the worker, so the command goes out soon instead of
     * after a long poll delay.
     */
    private void sendCommand(String d) {
        wakeWorker();
        queueCommand(d);
        synchronized (this) {
            notify();
        }
    }

    /**
     * Outgoing messages also count as session activity for the 10-minute timeout.
     */
    public final void sendMessage(String message) {
        lastServerTime = App.elapsedMillis();
        sendCommand("msgu\u007f" + App.toUtf8Chars(message));
    }

    /**
     * Produces "sb=<count>" followed directly by the entries. Each entry begins with DEL, which
     * keeps it apart from the count. pollServer calls this while already holding the same monitor.
     */
    private String buildStatusPayload() {
        synchronized (pendingBuffer) {
            StringBuffer buff = new StringBuffer();
            buff.append("sb=").append(pendingCount).append(pendingBuffer);
            return buff.toString();
        }
    }

    /**
     * Clears stored ads, then posts the mail as an EmailBody. Any reply not starting with "ok" is
     * shown as an alert.
     */
    public final void sendEmail(String email, String subject, String body,
            DrawingBoard photo) throws Exception {
        WaitForm form = new WaitForm(LocaleStrings.sendingEmail[App.langIndex], 3000, null);
        App.account.clearAds();
        EmailBody body2 = new EmailBody(subject, body, photo);
        String response = sendRequest("cmd=postemail2&index=" + App.contactList.index
                + "&checksum=" + App.contactList.checksum + "&to=" + App.urlEncodeUtf8(email), body2, false, null);
        if (!response.startsWith("ok")) {
            App.alert(response);
        }
        form.close();
    }

    /**
     * On an "ok <id> <frc>" reply, it sends a chat message with a photo link carrying both values.
     * The receiving client's interceptMessage recognizes the link by its prefix. Returns null on
     * success, otherwise the text parseToken finds for the second word.
     */
    public final String sendPhoto(DrawingBoard photo) throws Exception {
        WaitForm form = new WaitForm(LocaleStrings.sendingPhoto[App.langIndex], 3000, null);
        String response = sendRequest("cmd=postphoto2&index=" + App.contactList.index
                + "&checksum=" + App.contactList.checksum, photo, false, null);
        form.close();
        Token token = parseToken(response, 0);

        if (token.text.compareTo("ok") == 0) {
            token = parseToken(response, token.pos);
            String id = token.text;
            token = parseToken(response, token.pos);
            String frc = token.text;
            String extra = "&frc=" + frc;
            id += extra;
            String msg = "I have sent you a photo. You can view it at http://www.vendor.example/imherephoto.php?id=" + id;
            sendMessage(msg);
            return null;
        }
        token = parseToken(response, token.pos);
        return token.text;
    }

    /**
     * Recognizes the photo-link and location-link prefixes. Photo messages get "&from=<sender>"
     * appended and are queued. Location messages are queued when notifyMode is 0 and shown on the
     * map at once otherwise. Returns true when the message was taken.
     */
    private boolean interceptMessage(String mes, String from) throws Exception {
        System.out.println("intercept: mes =" + mes);
        String mesl = "I am here: http://www.vendor.example/imhereloc.php?email=";
        String mesr = "I have sent you a photo. You can view it at http://www.vendor.example/imherephoto.php?id=";
        System.out.println("intercept: mesr=" + mesl);
        if (mes.startsWith(mesr)) {
            mes += "&from=" + from;
            synchronized (photoMessages) {
                photoMessages.addElement(mes);
            }
            return true;
        } else if (mes.startsWith(mesl)) {
            System.out.println("loc intercept");
            if (App.settings.notifyMode == 0) {
                synchronized (locationMessages) {
                    locationMessages.addElement(mes);
                }
            } else {
                showLocation(mes);
            }
            return true;
        }
        return false;
    }

    /**
     * A missing parameter makes getParam return null, so parsing throws. Such errors are
     * swallowed, and the map is left unchanged.
     */
    private static void showLocation(String mes) {
        try {
            double lat = Double.parseDouble(getParam("lat", mes));
            double lon = Double.parseDouble(getParam("long", mes));
            MapView.addOrUpdateContact(lat, lon, getParam("email", mes));
        } catch (Exception e) {
        }
    }

    /**
     * Handles at most one queued location. Returns true when the queue was empty, the user
     * declined, or the map view returned true. Returns false only when the map view returned
     * false, and in that case the earlier screen is not restored.
     */
    private boolean processLocationQueue() throws Exception {
        String mes = null;
        synchronized (locationMessages) {
            if (locationMessages.size() > 0) {
                mes = (String) locationMessages.firstElement();
                locationMessages.removeElementAt(0);
            }
        }
        if (mes == null) {
            return true;

        }
        boolean result = true;
        showLocation(mes);
        if (App.settings.notifyMode == 0) {
            String msg = App.formatWith(LocaleStrings.buddyLocationPrompt, getParam("email", mes));
            if (App.confirm(msg, false)) {
                Displayable current = App.display.getCurrent();
                MapCanvas mapCanvas = new MapCanvas(App.commandSource);
                double lat = Double.parseDouble(getParam("lat", mes));
                double lon = Double.parseDouble(getParam("long", mes));
                mapCanvas.setLocation(lat, lon);
                result = mapCanvas.awaitChoice();
                if (result) {
                    App.show(current);
                } else {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Handles at most one location and then at most one photo per call. It stops early if the
     * location step returns false. Declining the photo prompt keeps the result true.
     */
    public final boolean processPhotoQueue() throws Exception {
        boolean result = processLocationQueue();
        if (!result) {
            return false;
        }
        String mes = null;
        synchronized (photoMessages) {
            if (photoMessages.size() > 0) {
                mes = (String) photoMessages.firstElement();
                photoMessages.removeElementAt(0);
            }
        }
        if (mes == null) {
            return true;

        }
        String sender = getParam("from", mes);
        String frc = getParam("frc", mes);
        // The download host is built from the frc parameter. Without that parameter, a localhost
        // URL is used.
        String frcUrl = frc == null ? "http://localhost" : "http://" + frc + ".vendor.example";
        String id = getParam("id", mes);
        if (App.confirm(sender + LocaleStrings.photoSentYou[App.langIndex], false)) {

            WaitForm form = new WaitForm(LocaleStrings.receivingPhoto[App.langIndex], 3000, null);
            // This is an image request on an overrideUrl, so on success the decoded image is left
            // in the photo field and the reply begins "ok ".
            String response = sendRequest(null, null, true, frcUrl + "/frc_bridge/frc_bridge?cmd=getphoto&id=" + id + "&width=" + App.screenWidth + "&height=" + App.screenHeight);
            form.close();
            queueCommand("getadd");
            if (response.startsWith("ok ")) {
                Displayable current = App.display.getCurrent();
                ImageCheckForm icForm = new ImageCheckForm(photo, 0);
                // The result is false only when the image form returns choice 0.
                result = icForm.awaitChoice() != 0;
                App.show(current);
            } else {
                App.alert(response);
                result = true;
            }
        }
        // The image is released after each call, whether or not it was shown.
        photo = null;
        return result;
    }

    /**
     * Returns the percent-unescaped value between "param=" and the next '&'. The appended '&' ends
     * the last value. For example, getParam("frc", "a?id=42&frc=s1") returns "s1". Matching is a
     * plain substring search, so "id=" would also match inside "uid=".
     */
    private static String getParam(String param, String mes) {
        mes += "&";
        String param2 = param + "=";
        int idx = mes.indexOf(param2);
        if (idx == -1) {
            return null;
        }
        int idx2 = mes.indexOf('&', idx);
        String phEmail = mes.substring(idx + param.length() + 1, idx2);
        return App.unescapePercent(phEmail);
    }

    /**
     * Takes and clears the pending commands under the buffer lock, so commands queued during the
     * request wait for the next poll.
     */
    private void pollServer() {
        String data = null;
        String statusPayload = null;
        int currPendingCount = 0;
        synchronized (pendingBuffer) {
            data = new String(pendingBuffer);
            statusPayload = buildStatusPayload();
            pendingBuffer.setLength(0);
            currPendingCount = pendingCount;
            pendingCount = 0;
        }
        String response = sendRequest("cmd=get&index=" + App.contactList.index
                + "&checksum=" + App.contactList.checksum + "&f_nr=" + fileCount
                + "&" + statusPayload, null, false, null);
        // On a connection problem, the taken entries are put back in front of any queued since,
        // keeping their order. The count is restored and the failure counted.
        if (response.startsWith("connection-problem ")) {
            synchronized (pendingBuffer) {
                pendingCount += currPendingCount;
                pendingBuffer.insert(0, data);
            }
            failCount++;
        } else {
            try {
                // A parsed "ok" reply resets failCount, and anything else adds one.
                failCount = processResponse(response) ? 0 : failCount + 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls, then waits pollDelay. The wait ends early on notify from wakeWorker or sendCommand.
     * Errors are caught so the loop keeps running until logout sets closed.
     */
    public final void run() {
        while (!closed) {
            try {
                pollServer();
                adjustPollDelay();
                synchronized (this) {
                    try {
                        wait(pollDelay);
                    } catch (Exception e) {
                    }
                }
            } catch (Error e) {
            }
        }
    }

    /**
     * Result of parseToken: the word found, or null, and the index to continue from, or -1.
     */
    private static class Token {

        public String text;
        public int pos;
    }
}
