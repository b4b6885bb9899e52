/*
 * Draws the map into an off-screen image in layers: tiles, track-mode label, GPS corner icon,
 * contacts, scale bar and markers, so later layers cover earlier ones. Zoom, viewport and contacts
 * are shared through App.settings; zoom is kept between 1 and 20, and contacts and markers are
 * refreshed whenever it changes. Contact and marker positions are tile numbers plus pixel offsets,
 * placed on screen relative to the viewport's base tile on every draw. A contact near the view
 * centre gets an info bar, and a marker under the centre becomes selectedMarker for
 * showSelectedDetails.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the map depiction
public final class MapView {
  private int width;
  private int height;
  private Image buffer;
  
  /**
   * Top of the contact info bar; it keeps its default 0 here, so the bar is drawn at the top edge.
   */
  private int barY;
  private static final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * The taller of label text and status icon plus 4 px padding; with a 13 px font and 16 px icons
   * this is 20, giving iconInset 2, textInset 3 and barHeight 35.
   */
  private static final int rowHeight = Math.max(labelFont.getHeight(), App.onlineIcons[0].getHeight()) + 4;
  private static final int iconInset = (rowHeight - App.onlineIcons[0].getHeight())/2;
  private static final int textInset = (rowHeight - labelFont.getHeight())/2;
  /**
   * The bar holds the name row plus a second text line for the time.
   */
  private static final int barHeight = rowHeight + labelFont.getHeight() + 2;
  
  /**
   * Overlay markers; every access locks this Vector.
   */
  private Vector markers;
  /**
   * Set on every drawMarkers to the marker under the centre, or null.
   */
  private MapOverlay selectedMarker;
  
  /**
   * The buffer matches the view size and is reused by every render.
   */
  public MapView(int w, int h) throws Exception {
    this.markers = new Vector();
    this.selectedMarker = null;
    this.width = w;
    this.height = h;
    this.buffer = Image.createImage(width, height);
    if( App.loggedIn ) this.updatePositions();
  }
    
  /**
   * Recomputes each contact's track and each marker for the current zoom; called after every zoom
   * or view change.
   */
  private void updatePositions() throws Exception {
    Place p;
    synchronized(App.settings.contacts) {
      for(Enumeration e=App.settings.contacts.elements(); e.hasMoreElements();) {
        p = (Place) e.nextElement();
        p.startTrack( App.settings.zoomLevel );
      }
    }
    MapOverlay o;
    synchronized( markers ) {
      for(Enumeration e=markers.elements(); e.hasMoreElements();) {
        o = (MapOverlay) e.nextElement();
        o.setZoom( App.settings.zoomLevel );
      }
    }
  }
  
  /**
   * Clamps zoom to 1..20 before building the viewport, so a requested 25 becomes 20 and 0 becomes
   * 1.
   */
  private void setView(double latitude, double longitude, int newZoomLevel) throws Exception {
    App.settings.zoomLevel = newZoomLevel;
    if( App.settings.zoomLevel < 1 ) App.settings.zoomLevel = 1;
    if( App.settings.zoomLevel > 20 ) App.settings.zoomLevel = 20;
    App.settings.viewport = new MapViewport(latitude,longitude,App.settings.zoomLevel);
    this.updatePositions();
  }
  
  public final void setCenter(double latitude, double longitude) throws Exception {
    this.setView(latitude, longitude, App.settings.zoomLevel);
  }
  
  /**
   * No position refresh is needed, because contacts and markers are placed relative to the
   * viewport base on every draw.
   */
  public static void scrollBy(int x, int y) {
    App.settings.viewport.pan(x,y);
  }
  
  /**
   * For example, level 19 with delta 2 gives 21 and returns false.
   */
  public static boolean canZoomBy(int delta) {
    int newLevel = App.settings.zoomLevel + delta;
    return newLevel >= 1 && newLevel <= 20;
  }
  
  /**
   * Returns the current level even when already at 20 and nothing changed.
   */
  public final int zoomIn() throws Exception {
    if( App.settings.zoomLevel < 20 ) {
      System.out.println("zoom in");
      App.settings.zoomLevel++;
      App.settings.viewport.zoomIn();
      this.updatePositions();
    }
    return App.settings.zoomLevel;
  }
  public final int zoomOut() throws Exception {
    if( App.settings.zoomLevel > 1 ) {
      System.out.println("zoom out");
      App.settings.zoomLevel--;
      App.settings.viewport.zoomOut();
      this.updatePositions();
    }
    return App.settings.zoomLevel;
  }
  
  /**
   * Moves an existing place, or creates one, starts its track at the current zoom and adds it; all
   * of this holds the contacts lock.
   */
  public static void addOrUpdateContact(double newLatitude, double newLongitude, String contactName) throws Exception {
    System.out.println("addOrUpdateContact " + contactName);
    synchronized( App.settings.contacts ) {
      Place place = (Place) App.settings.contacts.get( contactName );
      if( place != null ) {
        place.setPosition( newLatitude, newLongitude );
        return;
      }
      place = new Place( contactName, newLatitude, newLongitude );
      place.startTrack( App.settings.zoomLevel );
      App.settings.contacts.put( contactName, place );
    }
  }
  
  public final void clearMarkers() {
    synchronized( markers ) {
      markers.removeAllElements();
    }
  }
  
  /**
   * Null markers are ignored, so every element drawn later is non-null.
   */
  public final void addMarker( MapOverlay l ) {
    if( l == null ) return;
    synchronized( markers ) {
      markers.addElement( l );
    }
  }
  
  public final void addMarkers( Vector v ) {
    for(Enumeration e=v.elements();e.hasMoreElements();)
      this.addMarker( (MapOverlay) e.nextElement() );
  }
  
  /**
   * Puts the label at the bottom-right corner on a frame one pixel wider than the text.
   */
  private void drawTrackMode(boolean trackMode) {
    Graphics graphics = buffer.getGraphics();
    if( trackMode ) {
      graphics.setColor(0x759B);
      int stringWidth = labelFont.stringWidth( LocaleStrings.trackMode[App.langIndex] );
      int y = this.height - labelFont.getHeight();
      App.drawFrame(graphics, this.width - stringWidth - 1, y, stringWidth + 1, labelFont.getHeight());
      graphics.setColor(0xFFFFFF);
      graphics.setFont( labelFont );
      graphics.drawString( LocaleStrings.trackMode[App.langIndex], this.width - stringWidth, y, Graphics.TOP | Graphics.LEFT );
    }
  }
  
  /**
   * Clears the download queue first so only tiles visible in this frame are requested. Rows and
   * columns stop at the view edge or at the tile count for the zoom; a base offset of -30 with 64
   * px tiles and height 320 draws rows at -30, 34, ..., 290, which is six rows.
   */
  private void drawTiles() {
    Graphics graphics = buffer.getGraphics();
    
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0,0,this.width,this.height);
    
    final int vertTileCount = TileCoordinate.tilesPerSideY( App.settings.zoomLevel );
    final int horzTileCount = TileCoordinate.tilesPerSideX( App.settings.zoomLevel );
    Image img;
    
    App.settings.clearQueue();
    int pixelY = App.settings.viewport.baseOffsetY;
    
    for(int r = App.settings.viewport.baseTileY; pixelY < this.height && r < App.settings.viewport.baseTileY + vertTileCount; pixelY += TileCoordinate.tileHeight(), r++) {
      int pixelX = App.settings.viewport.baseOffsetX;
      for(int c = App.settings.viewport.baseTileX; pixelX < this.width && c < App.settings.viewport.baseTileX + horzTileCount; pixelX += TileCoordinate.tileWidth(), c++) {
        img = App.settings.getTile(c,r,App.settings.zoomLevel,App.settings.mapType);
        if( img == null ) {
          // tile not cached yet
          img = MapTile.getPlaceholderImage();
        }
        graphics.drawImage(img, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  /**
   * Contacts missing from the contact list show icon 2.
   */
  private static Image getIconImage(ContactItem pl) {
    return pl != null ? App.onlineIcons[pl.statusIcon] : App.onlineIcons[2];
  }
  
  /**
   * Screen position is base offset plus tile difference times tile size plus offset; a base row 10
   * at -20, contact row 11 with offset 5 and 64 px tiles gives y = -20+64+5 = 49. If several
   * contacts are near the centre, the last one enumerated is selected.
   */
  private void drawContacts() {
    if( !App.loggedIn ) return;
    Place p;
    Place selectedPlace = null;
    Graphics graphics = buffer.getGraphics();
    synchronized( App.settings.contacts ) {
      final int anchor = Graphics.HCENTER | Graphics.VCENTER;
      int py;
      int px;
      final int baseTopPixelY = App.settings.viewport.baseOffsetY;
      final int baseTileY = App.settings.viewport.baseTileY;
      final int baseTopPixelX = App.settings.viewport.baseOffsetX;
      final int baseTileX = App.settings.viewport.baseTileX;
      
      for(Enumeration e=App.settings.contacts.elements(); e.hasMoreElements();) {
        p = (Place) e.nextElement();
        // position relative to view origin
        MapViewport track_pos = p.track;
        py = baseTopPixelY + (track_pos.tileY-baseTileY)*TileCoordinate.tileHeight() + (track_pos.offsetY);
        px = baseTopPixelX + (track_pos.tileX-baseTileX)*TileCoordinate.tileWidth() + (track_pos.offsetX);
        ContactItem icon = App.contactList.findContact( p.name );
        graphics.drawImage( getIconImage(icon), px, py, anchor );
        if( this.isNearCenter(px, py) ) selectedPlace = p;
      }
    }
    // The info bar shows icon and name on the first row and the elapsed time on the second.
    if( selectedPlace != null ) {
      final ContactItem icon = App.contactList.findContact( selectedPlace.name );
      graphics.setColor(0x759B);
      App.drawFrame(graphics, 0, this.barY, this.width, barHeight);
      final int textBaseX = 0;
      graphics.drawImage( getIconImage(icon), textBaseX, this.barY + iconInset, Graphics.TOP | Graphics.LEFT );
      final int contentBaseX = textBaseX + (App.onlineIcons[0].getWidth() + 2);
      graphics.setColor(0xFFFFFF);
      graphics.setFont( labelFont );
      graphics.drawString( icon != null ? icon.displayText : selectedPlace.name, contentBaseX, this.barY + textInset, Graphics.TOP | Graphics.LEFT );
      graphics.drawString( App.timeAgo( selectedPlace.time ), App.onlineIcons[0].getWidth() + 2, this.barY + rowHeight, Graphics.TOP | Graphics.LEFT );
    }
  }
  
  /**
   * Mode 1 shows the red GPS image and any other non-zero mode the OK image, anchored to the
   * top-right corner.
   */
  private void drawCornerImage(int imgMode) {
    if( imgMode == 0 ) return;
    Image img = (imgMode==1) ? App.gpsRedImage : App.gpsOkImage;
    Graphics graphics = this.buffer.getGraphics();
    int w = this.width;
    final int yOffset = 0;
    final int anchor = Graphics.TOP | Graphics.RIGHT;
    graphics.drawImage(img,w,yOffset,anchor);
  }
  
  // cornerImgMode: 0 = none, 1 = no GPS, otherwise GPS okay
  public final Image render(boolean trackMode, int cornerImgMode, boolean showScaleBar) throws Exception {
    this.drawTiles();
    this.drawTrackMode(trackMode);
    this.drawCornerImage(cornerImgMode);
    this.drawContacts();
    if( showScaleBar ) {
      this.drawScaleBar(this.buffer.getGraphics(),0);
    }
    this.drawMarkers();
    return this.buffer;
  }
  
  /**
   * Flags are anchored by their bottom-right corner two pixels right of the point. The selected
   * marker's detail is drawn last, so it covers the flags.
   */
  private void drawMarkers() {
    MapOverlay selectedMarker = null;
    int py;
    int px;
    final int baseTopPixelY = App.settings.viewport.baseOffsetY;
    final int baseTileY = App.settings.viewport.baseTileY;
    final int baseTopPixelX = App.settings.viewport.baseOffsetX;
    final int baseTileX = App.settings.viewport.baseTileX;
    
    Graphics graphics = this.buffer.getGraphics();
    
    synchronized( markers ) {
      MapOverlay l;
      for(Enumeration e=markers.elements(); e.hasMoreElements();) {
        l = (MapOverlay) e.nextElement();

        // position relative to view origin
        MapViewport track_pos = l.getPosition();
        py = baseTopPixelY + (track_pos.tileY-baseTileY)*TileCoordinate.tileHeight() + (track_pos.offsetY);
        px = baseTopPixelX + (track_pos.tileX-baseTileX)*TileCoordinate.tileWidth() + (track_pos.offsetX);
        
        graphics.drawImage(App.flagImage,px+2,py,Graphics.BOTTOM | Graphics.RIGHT);
        if( this.isOverMarker(px,py) ) selectedMarker = l;
      }
    }
    // Kept for showSelectedDetails; null when no marker is under the centre.
    this.selectedMarker = selectedMarker;
    if( this.selectedMarker != null ) this.selectedMarker.draw(graphics,0,0,this.width);
  }
  
  public final void showSelectedDetails() {
    MapOverlay l = this.selectedMarker;
    if( l != null ) l.showDetails();
  }
  
  /**
   * A horizontal bar with 3 px end ticks pointing up and the text just above it.
   */
  private static void drawLabel(Graphics g, int fromX, int fromY, int length, String text) {
    g.drawLine(fromX,fromY,fromX+length,fromY);
    g.drawLine(fromX,fromY,fromX,fromY-3);
    g.drawLine(fromX+length,fromY,fromX+length,fromY-3);
    g.drawString(text,fromX,fromY-4,Graphics.BOTTOM | Graphics.LEFT);
  }
  /**
   * Draws a white copy and then a black copy one pixel left and up, so the bar reads on both light
   * and dark tiles.
   */
  private void drawScale(Graphics g, int lengthPixels, String scaleDesc) {
    int fromY = height-3;
    
    g.setColor(0xFFFFFF);
    int fromX = 4;
    drawLabel(g,fromX,fromY,lengthPixels,scaleDesc);
    
    g.setColor(0x000000);
    fromX = 3;
    drawLabel(g,fromX,fromY-1,lengthPixels,scaleDesc);
  }
  
  /**
   * The cached tile row and zoom decide when the scale must be recomputed; scaleMeters holds the
   * last distance in the display unit.
   */
  private int cachedViewport = -1;
  private int cachedZoom = -1;
  private String scaleText = "";
  private int scaleLength = 1;
  public double scaleMeters = 1;
  /**
   * Forces a recompute on the next drawScaleBar.
   */
  public final void resetScale() {
    this.cachedZoom = -1;
  }
  /**
   * A non-zero deltaZoom previews a zoom change: the bar length stays the same and the distance is
   * divided or multiplied by 2^delta, so 2 km with delta +1 shows 1.0 km.
   */
  public final void drawScaleBar( Graphics g, int deltaZoom ) throws Exception {
    if( deltaZoom != 0 ) {
      String scaleUnit = "km";
      double scaleDistance = this.scaleMeters;
      if( App.account.unit == 1 ) scaleUnit = "mi";
      
      if( deltaZoom > 0 ) {
        // zooming in
        scaleDistance /= MathUtil.pow(2D,deltaZoom);
      }
      else {
        // zooming out
        scaleDistance *= MathUtil.pow(2D,-deltaZoom);
      }
      String scaleText = "" + scaleDistance + " " + scaleUnit;
      this.drawScale(g, this.scaleLength, scaleText);
      
      return;
    }
    
    // recompute only when the viewport row or zoom changed
    if( App.settings.viewport.tileY != this.cachedViewport || App.settings.zoomLevel != this.cachedZoom ) {
      this.cachedViewport = App.settings.viewport.tileY;
      this.cachedZoom = App.settings.zoomLevel;
      final int mid_localY = TileCoordinate.tileHeight()/2;
      final double altLatitude = TileCoordinate.tileToLatitude(this.cachedViewport, mid_localY, this.cachedZoom);
      
      // 40075 is the Earth's equatorial circumference in km, so this is kilometres per pixel at
      // the latitude of the centre row's middle. At the equator, zoom 10 and 256 px tiles it is
      // 40075/(1024*256), about 0.153.
      double metersPerPixel = 40075D * Math.abs( Math.cos(altLatitude/180D*Math.PI) ) / (MathUtil.pow(2D,this.cachedZoom)*TileCoordinate.tileWidth());
      
      String scaleUnit = "km";
      if( App.account.unit == 1 ) {
        // 1.609344 km per mile turns the value into miles per pixel.
        metersPerPixel /= 1.609344D;
        scaleUnit = "mi";
      }
      
      // Aims for half the view width: 120 px at 0.153 km/px is about 18.4, rounded down to 10,
      // drawn 65 px long.
      final int goalPixels = this.width/2;
      double goalMeters = niceNumber( metersPerPixel * goalPixels );
      
      this.scaleLength = (int) ( goalMeters / metersPerPixel );
      this.scaleText = "" + goalMeters + " " + scaleUnit;
      this.scaleMeters = goalMeters;
    }
    
    this.drawScale(g, this.scaleLength, this.scaleText);
  }
  
  // largest of 1, 2 or 5 times a power of ten that does not exceed x
  private static double niceNumber(double x) throws Exception {
    double lg = MathUtil.log10(x);
    double baseUnit = MathUtil.pow(10D,(int)Math.floor(lg));
    double highDigit = 5D * baseUnit, doubleDigit = 2D * baseUnit;
    if( highDigit <= x ) return highDigit;
    if( doubleDigit <= x ) return doubleDigit;
    return baseUnit;
  }
  
  /**
   * Inclusive 21x21 pixel box centred on the view.
   */
  private boolean isNearCenter(int px, int py) {
    int center_x = this.width/2;
    final int threshold = 10;
    if( px < (center_x-threshold) || px > (center_x+threshold) ) return false;
    int center_y = this.height/2;
    if( py < (center_y-threshold) || py > (center_y+threshold) ) return false;
    return true;
  }

  /**
   * Box from 2 px left to 5 px right of the centre and from the centre down 16 px, inclusive.
   */
  private boolean isOverMarker(int px, int py) {
    int center_x = this.width/2;
    int left_x = 2;
    if( px < (center_x-left_x) || px > (center_x+5) ) return false;
    int center_y = this.height/2;
    int top_y = 0;
    if( py < (center_y-top_y) || py > (center_y+16) ) return false;
    return true;
  }
}
