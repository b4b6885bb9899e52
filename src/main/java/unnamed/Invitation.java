package unnamed;

public final class Invitation {
    public String first, second;
    public Invitation(FrcClient client, String f, String s) {
        first = f;
        second = s;
    }
    public Invitation(FrcClient client, Invitation p) {
        first = p.first;
        second = p.second;
    }
}
