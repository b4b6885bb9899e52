/*
 * Holds a session id and a name. The copy constructor duplicates both, and the client argument is
 * not stored.
 */
package unnamed;

public final class Invitation {
    public String sessionId, name;
    public Invitation(FrcClient client, String f, String s) {
        sessionId = f;
        name = s;
    }
    public Invitation(FrcClient client, Invitation p) {
        sessionId = p.sessionId;
        name = p.name;
    }
}
