/*
 * One contact row holding an address, a label and a status icon index. It paints the status icon,
 * then a globe icon if settings hold a location for the contact, then the label text, each
 * vertically centred in a fixed row height.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactItem extends ListEntry implements ContactListRow {
    public String email;
    public String label;
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM,
                                                  Font.STYLE_PLAIN,
                                                  Font.SIZE_SMALL);
    /**
     * Row height is the taller of the font and the first online icon plus 4 pixels, and the
     * offsets below centre the icon and text in it. For example, font 14 and icon 16 give height
     * 20, icon offset 2 and text offset 3.
     */
    private static final int ROWHEIGHT = Math.max(FONT.getHeight(), App.onlineIcons[0].getHeight()) + 4;
    private static final int PICTXOFFSET = (ROWHEIGHT - App.onlineIcons[0].getHeight()) / 2;
    private static final int YOFFSET = (ROWHEIGHT - FONT.getHeight()) / 2;
    public int statusIcon = 2;
    public String displayText;
    public ContactItem(String email_, String label_) {
        super(0, 0, App.screenWidth, ROWHEIGHT);
        email = email_;
        label = label_;
        displayText = label_;
    }
    public synchronized final void setLabel(String label_) {
        label = label_;
        displayText = label_;
    }
    public synchronized final int getState() {
        return statusIcon;
    }
    public final int getKind() {
        return 1;
    }
    public final boolean hasLocation() {
        boolean r;
        // If the full address has no stored location, an address ending in @yahoo.com is tried
        // again without that suffix.
        if ((r = App.settings.containsContact(email)) == false) {
            if (email.endsWith("@yahoo.com")) {
                r = App.settings.containsContact(email.substring(0, email.length() - "@yahoo.com".length()));
            }
        }
        System.out.println("hasLocation " + email + " r=" + r);
        return r;
    }
    public final void paintList(Graphics g) {
        super.paintList(g);
        // Drawing starts after a gap the width of the first GPS icon plus 2 pixels, and each icon
        // drawn moves x on by its width plus 2.
        int x1 = App.gpsIcons[0].getWidth() + 2;
        g.drawImage(App.onlineIcons[statusIcon], x1, y + PICTXOFFSET, Graphics.TOP | Graphics.LEFT);
        x1 += App.onlineIcons[statusIcon].getWidth() + 2;
        if (hasLocation()) {
            g.drawImage(App.globeImage, x1, y + PICTXOFFSET, Graphics.TOP | Graphics.LEFT);
            x1 += App.globeImage.getWidth() + 2;
        }
        g.setColor(0);
        g.drawString(displayText, x1, y + YOFFSET, Graphics.TOP | Graphics.LEFT);
    }
} //ContactItem
