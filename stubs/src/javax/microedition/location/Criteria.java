/* Stand-in for JSR-179 (no package serves it): only the members IMHere calls. */
package javax.microedition.location;

public class Criteria
{
}
