/*
 * Splits a string on a delimiter, one token per next call; the constructor appends the delimiter
 * so the final token is returned too, and next throws once tokens run out.
 */
package unnamed;

public final class DelimitedTokenizer {
	private String delimiter;

	private int position;

	private int nextIndex;

	// the input text with the delimiter appended to its end
	private String text;

	public DelimitedTokenizer(String input, String delim) {
		delimiter = delim;
		text = input + delim;
		position = 0;
		nextIndex = text.indexOf(delimiter, position);
	}

	private boolean hasNext() {
		// Example: "a,b" with "," becomes "a,b,"; after "a" and "b", position is 4 and indexOf
		// returns -1.
		if (nextIndex == -1 || position > nextIndex) {
			return false;
		} else {
			return true;
		}
	}

	// return the next token.
	public final String next() throws Exception {
		if (!hasNext()) {
			throw new Exception("no next entry");
		} else {
			String token = text.substring(position,nextIndex);
			position = nextIndex + 1;
			nextIndex = text.indexOf(delimiter, position);
			return token;
		}
	}
}
