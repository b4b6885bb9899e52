/*
 * Shared volatile run flag; InputForm stops its loop when value is 0.
 */
package unnamed;

public final class RunState
{
	public volatile int value;
}
