package unnamed;

public final class Counter
{
	public volatile int value;
}
