/*
 * Holds one search hit's coordinates and text, and keeps a MapViewport for that point at the
 * current zoom. The constructor and setZoom rebuild the viewport from the stored latitude and
 * longitude. draw paints a two-row label inside a frame, and each row is the font height plus two
 * pixels. showDetails joins localised prefixes and the fields into one multi-line text and opens a
 * MessageForm with it, passing the phone number so its Dial command can use it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** One business that SearchForm found, shown as a flag on the map. */
public final class SearchResult implements MapOverlay
{
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final double latitude;
    private final double longitude;
    private final String title;
    private final String address;
    private final String phone;
    private final String rating;
    private final String review;
    /**
     * Replaced on every setZoom, so it always matches the last zoom passed in; the constructor
     * calls setZoom, so it is never read as null.
     */
    private MapViewport place;

    public SearchResult(double latitude, double longitude, int zoom, String title, String address, String city,
            String state, String phone, String rating, String review) throws Exception
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        // Address, city and state are joined here once with ", ", so the details screen shows the
        // full address as one line.
        this.address = address + ", " + city + ", " + state;
        this.phone = phone;
        this.rating = rating;
        this.review = review;
        // Any exception from MapViewport leaves the constructor, so no result exists without a
        // place.
        setZoom(zoom);
    }

    public final MapViewport getPosition()
    {
        return place;
    }

    /** Recomputes the flag's place for a new zoom level. */
    public final void setZoom(int zoom) throws Exception
    {
        place = new MapViewport(latitude, longitude, zoom);
    }

    /** Labels the flag under the centre with its title and how to see more. */
    public final void draw(Graphics g, int x, int y, int width)
    {
        // The frame is two rows high: the title on the first row and the localised hint on the
        // second, each offset one pixel from its row top.
        int rowHeight = FONT.getHeight() + 2;
        g.setColor(0x759B);
        App.drawFrame(g, x, y, width, 2 * rowHeight);
        g.setColor(0xFFFFFF);
        g.setFont(FONT);
        g.drawString(title, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(LocaleStrings.selectOkForDetails[App.langIndex], x + 2, y + 1 + rowHeight, Graphics.TOP | Graphics.LEFT);
    }

    /** Shows the details, with Dial for the phone number. */
    public final void showDetails()
    {
        new MessageForm(title + "\n"
                + LocaleStrings.addressPrefix[App.langIndex] + address + "\n"
                + LocaleStrings.phonePrefix[App.langIndex] + phone + "\n"
                + LocaleStrings.ratingPrefix[App.langIndex] + rating + "\n"
                + LocaleStrings.lastReviewPrefix[App.langIndex] + review, -1, phone);
    }

    public final double getLatitude()
    {
        return latitude;
    }

    public final double getLongitude()
    {
        return longitude;
    }
}
