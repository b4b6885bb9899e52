package unnamed;

public final class UClosure {
    public String first, second;
    public UClosure(FrcClient client, String f, String s) {
        first = f;
        second = s;
    }
    public UClosure(FrcClient client, UClosure p) {
        first = p.first;
        second = p.second;
    }
}
