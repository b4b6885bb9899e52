package unnamed;

import javax.microedition.lcdui.Graphics;

public interface MapOverlay {
  
  public MapViewport getSelected();
  
  public void handleKey(int key) throws Exception;
  
  public void draw(Graphics g, int width, int height, int y0);
  
  public void update();
  
  public double getLatitude();
  public double getLongitude();
}
