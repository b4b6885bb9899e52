package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// class to hold onto the set of emoticons along with their codes
// and names.  This object stores a database of individual images
// (for rendering whole icons) and unique images (for thumbnailing).
public final class EmoticonSet {
	// the text representation of emoticons.  This must have the same
	// number of entries as images.
	private Vector codes = new Vector(5, 5);

	// the set of all emoticon images.
	private Vector images = new Vector(5, 5);

	// the names of unique emoticon images.  This must have the
	// same number of entries as uniqueImages.
	private Vector names = new Vector(5, 5);

	// the code string corresponding to a unique image (based
	// on filename).  This must have the same number of
	// entries as uniqueImages.
	private Vector codeForImage = new Vector(5, 5);

	// the set of unique emoticon images.  This must have the same
	// number of entries as names.
	private Vector uniqueImages = new Vector(5, 5);

	// the width and height of the maximum-sized image.
	public int maxHeight = 0;

	public int maxWidth = 0;

	// load the emoticons and their images.
	public EmoticonSet() throws Exception {
		String currentPath = "";
		int step = 1;
		InputStream is = null;
		try {
			String prev = null;

			// step records the last stage reached, and the assertion message reports it.
			step = 2;
			is = this.getClass().getResourceAsStream(
					"/emoticons/emoticon.properties");

			step = 3;
			InputStreamReader in = new InputStreamReader(is);

			step = 4;
			StringBuffer sb = new StringBuffer();

			step = 5;
			int ch;

			step = 6;
			while (true) {
				// At end of input, any buffered text is handled as a final line. An empty buffer
				// ends the loop.
				if ((ch = in.read()) == -1) {
					if (sb.length() == 0) {
						break;
					}
					ch = '\n';  // the last line has no line end of its own
				}

				step = 7;
				// A "\r\n" pair produces an empty line, which the length check skips.
				if ((char) ch == '\n' || (char) ch == '\r') {
					step = 8;
					if (sb.length() > 0) {
						step = 9;
						currentPath = sb.toString();

						step = 10;
						int ind = currentPath.indexOf(' ');

						step = 11;
						// Each line is "code name": the text before the first space is the code,
						// and the rest names /emoticons/<name>.png. Lines without a space are
						// ignored.
						if (ind != -1) {
							step = 12;
							String code = currentPath.substring(0, ind);

							step = 13;
							codes.addElement(code);

							step = 14;
							String arg = currentPath.substring(ind + 1,
									currentPath.length());

							step = 15;
							currentPath = "/emoticons/" + arg + ".png";

							step = 16;
							Image im = Image.createImage(currentPath);

							step = 17;
							images.addElement(im);

							step = 18;
							maxHeight = Math.max(maxHeight, im.getHeight());

							maxWidth = Math.max(maxWidth, im.getWidth());

							step = 19;
							boolean dupe = false;

							step = 20;
							// Only the previous line is compared, so codes sharing an image must
							// sit on consecutive lines to give one thumbnail.
							if (!currentPath.equals(prev)) {
								step = 21;
								uniqueImages.addElement(im);

								step = 22;
								names.addElement(arg.replace('_', ' '));

								step = 23;
								codeForImage.addElement(code);

								step = 24;
							}

							step = 25;
							prev = currentPath;
						}
					}

					step = 26;
					sb.setLength(0);
				} else {
					step = 27;
					sb.append((char) ch);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Assert.check(false, "Unable to load emoticons, db=" + step
					+ " file=" + currentPath);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	// find and replace all emoticons in the string with cached characters.
	// returns the string with character substitutions.
	public final String replaceEmoticons(String data) throws Exception {
		// look for characters matching emoticon shortcut text.
		String result = data;
		String ec;
		int index;

		for (int i = 0; i < codes.size(); i++) {
			ec = (String) codes.elementAt(i);
			while ((index = result.indexOf(ec)) != -1) {
				// Code i becomes char 0xFFFD - i, so i=0 gives 0xFFFD and i=1 gives 0xFFFC. Codes
				// are replaced in file order, so an earlier code wins when it is part of a later
				// one.
				result = replaceRange(result, index, ec.length(), (char) (-i - 2 - 1));
			}
		}
		return result;
	}

	private static String replaceRange(String in, int start, int len, char with)
			throws Exception {
		Assert.check(with <= 0xffff, "internal error 200504231025");

		return in.substring(0, start) + with
				+ in.substring(start + len, in.length());
	}

	// draw the emoticon at screen coordinate (x, y).
	// return the actual width of the emoticon image.
	public final int drawEmoticon(int index, Graphics g, int x, int y,
			boolean stage) {
		Image im = (Image) images.elementAt(index);
		// With stage false nothing is drawn and only the width is returned, which callers can use
		// to measure.
		if (stage) {
			g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
		}
		return im.getWidth();
	}

	// draw the icon for the ith thumbnail
	public final void drawThumbnail(int index, Graphics g, int x, int y) {
		g.drawImage((Image) uniqueImages.elementAt(index), x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	// return the code of the specified unique emoticon.  The index cannot
	// be more than getUniqueCount()-1.
	public final String getName(int index) {
		return (String) codeForImage.elementAt(index);
	}

	// the number of unique images.
	public final int getUniqueCount() {
		return uniqueImages.size();
	}

	// the number of emoticon images.
	public final int getImageCount() {
		return images.size();
	}
}
