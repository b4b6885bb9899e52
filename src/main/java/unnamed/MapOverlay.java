/*
 * Contract for an item drawn on the map, exposing its coordinates, viewport position, zoom and
 * details view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface MapOverlay {
  
  public MapViewport getPosition();
  
  public void setZoom(int zoom) throws Exception;
  
  public void draw(Graphics g, int x, int y, int width);
  
  public void showDetails();
  
  public double getLatitude();
  public double getLongitude();
}
