/*
 * Prints the message and throws a plain Exception carrying it when the condition is false.
 */
package unnamed;

public final class Assert {
    public static void check(boolean b, String message) throws Exception {
        if (!b) {
            System.out.println("assert: " + message);
            throw new Exception(message);
        }
    }
}
