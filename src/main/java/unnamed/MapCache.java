/*
 * Keeps map tiles and contact places in memory and saves them to two record stores: settings and
 * contacts together in a single record, and each tile in its own record. getTile returns a cached
 * image or queues the tile for download, and the thread started by the constructor pops that
 * queue, fetches each tile, makes room by evicting the tiles used longest ago, and stores the
 * result. All tile and record-store work locks the tiles table, and the download queue locks its
 * own Vector. saveSettings writes viewport, so it must be set first, for example by loadSettings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MapCache implements Runnable {
  /**
   * Cached tiles keyed by TileKey; this table is also the lock for loading, saving, eviction and
   * lookups.
   */
  private Hashtable tiles = new Hashtable();
  /**
   * Contact places keyed by name; loadSettings replaces the whole table with an empty one when
   * reading fails.
   */
  public Hashtable contacts = new Hashtable();
  
  public MapViewport viewport;
  public int zoomLevel;
  public int mapType;  
  /**
   * Free-heap threshold in bytes, 204,800 by default; loading stops and eviction starts below it,
   * and it is saved with the settings.
   */
  public int minFreeMemory = 1024*200;
  /**
   * Eviction stops once the table holds fewer tiles than this, so the tiles for one screen are not
   * thrown away.
   */
  private int minTileCount;
  
  /**
   * Tiles waiting for download in FIFO order; getTile adds to it and run takes from its head.
   */
  private Vector pendingTiles = new Vector();
  private int recordId;
  private boolean running = true;
  private static int maxRetries = 20;
  /**
   * Starts at the limit, so the first failure in run only raises it to 21 and the second one shows
   * an alert; after the reset to 0, the 22nd failure alerts again, because successes never reset
   * the count.
   */
  private int retryCount = maxRetries;
  public MapCanvas listener = null;
  public int locationDevice;
  public String serviceUrl;
  public int mode;
  public int notifyMode;
  
  public final boolean containsContact(String contactName) {
    for(Enumeration e=this.contacts.keys(); e.hasMoreElements();) {
      e.nextElement();
    }
    return this.contacts.containsKey(contactName);
  }

  public MapCache() throws Exception {
    // Screen tiles plus two extra in each direction for partly visible edges; with 64-pixel tiles
    // on 240x320 this gives (3+2)*(5+2)=35, and it is never below 4.
    this.minTileCount = (App.screenWidth/TileCoordinate.tileWidth() + 2) * (App.screenHeight/TileCoordinate.tileHeight() + 2);
    // The download thread runs for the object's lifetime, polling the queue.
    Thread t = new Thread(this);
    t.start();
  }
  
  /**
   * Reads the first record of the settings store; an empty store or any read error falls through
   * to the defaults in the catch.
   */
  public final void loadSettings() {
    synchronized(this.tiles) {
      RecordStore rs = null;
      try {
        // The true flag creates the store when it is absent.
        rs = RecordStore.openRecordStore("IMHeregmv", true);
        RecordEnumeration ri = rs.enumerateRecords(null, null, true);
        recordId = ri.nextRecordId();
        ByteArrayInputStream b = new ByteArrayInputStream( rs.getRecord(recordId) );
        DataInputStream eis = new DataInputStream( b );
        
        // Fields are read in exactly the order saveSettings writes them; changing one side means
        // changing both.
        this.viewport = new MapViewport( eis );
        this.zoomLevel = eis.readInt();
        this.mapType = eis.readInt();
        this.minFreeMemory = eis.readInt();
        this.locationDevice = eis.readInt();
        this.serviceUrl = eis.readUTF();
        this.mode = eis.readInt();
        this.notifyMode = eis.readInt();
        
        final int contactCount = eis.readInt();
        for(int i=0; i<contactCount; i++) {
          Place p = new Place( eis );
          System.out.println("map_contacts.put(" + p.name + ", ..)");
          this.contacts.put( p.name, p );
        }
        
        // Clearing rs after a normal close keeps the later close from running twice.
        rs.closeRecordStore();
        rs = null;
      }
      catch(Exception e) {
        e.printStackTrace();
        // Defaults overwrite any fields read before the failure, and contacts read so far are
        // dropped.
        this.contacts = new Hashtable();
        this.zoomLevel = 10;
        this.mapType = 0;
        this.minFreeMemory = 1024*200;
        this.locationDevice = 0;
        this.serviceUrl = "";
        this.mode = 1;
        this.notifyMode = 0;
        try {
          this.viewport = new MapViewport( 40.763191D, -73.983070D, this.zoomLevel );
        } catch(Exception exc) { exc.printStackTrace(); }
      }
      // Closes the store only when an exception left it open.
      try {
        if( rs != null ) rs.closeRecordStore();
      } catch(Exception e) {}
    }
  }
  
  /**
   * Replaces the table with the saved tiles; a bad record or low memory ends loading but keeps the
   * tiles read so far, while a failure to open or enumerate the store leaves the table empty.
   */
  public final void loadTiles() {
    System.out.println("loadAll MapCache");
    synchronized(this.tiles) {
      RecordStore rs = null;
      try {
        System.out.println("c1");
        this.tiles.clear();
        rs = RecordStore.openRecordStore("IMHeregm", true);
        RecordEnumeration ri = rs.enumerateRecords(null, null, true);
        while( ri.hasNextElement() ) {
          try {
            recordId = ri.nextRecordId();
            ByteArrayInputStream b = new ByteArrayInputStream( rs.getRecord(recordId) );
            DataInputStream eis = new DataInputStream( b );
            Runtime rt = Runtime.getRuntime();
            // Collecting garbage first makes freeMemory count space that could be reclaimed, so
            // loading does not stop too early.
            rt.gc();
            if( rt.freeMemory() < this.minFreeMemory ) {
              System.out.println("Not loading all tiles because out of memory");
              break;
            }
            
            MapTile tile = new MapTile();
            tile.readFrom( eis );
            this.tiles.put( tile.tileKey(), tile );
          } catch(Exception e) { e.printStackTrace(); break; }
        }
        rs.closeRecordStore();
        rs = null;
      }
      catch(Exception e) { e.printStackTrace(); System.out.println("c2"); this.tiles.clear(); }
      try {
        if( rs != null ) rs.closeRecordStore();
      } catch(Exception e) {}
    }
  }
  
  /**
   * Deletes and recreates the store so it holds a single record, the one loadSettings reads.
   */
  public final synchronized void saveSettings() {
    synchronized( this.tiles ) {
      RecordStore rs = null;
      try {
        // A failed delete, for example when the store does not exist yet, is ignored.
        try { RecordStore.deleteRecordStore("IMHeregmv"); } catch(Exception e) {}
        rs = RecordStore.openRecordStore("IMHeregmv", true);
        
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream eos = new DataOutputStream( b );
        this.viewport.writeTo( eos );
        eos.writeInt( this.zoomLevel );
        eos.writeInt( this.mapType );
        eos.writeInt( this.minFreeMemory );
        eos.writeInt( this.locationDevice );
        eos.writeUTF( this.serviceUrl );
        eos.writeInt( this.mode );
        eos.writeInt( this.notifyMode );

        // The count comes before the places so loadSettings knows how many to read.
        eos.writeInt( this.contacts.size() );
        for(Enumeration e=this.contacts.elements(); e.hasMoreElements();) {
          Place place = (Place) e.nextElement();
          place.writeTo( eos );
        }
      
        byte[] data = b.toByteArray();
        rs.addRecord( data, 0, data.length );
        rs.closeRecordStore();
        rs = null;
      } catch(Exception e) { e.printStackTrace(); }
      try {
        if( rs != null ) rs.closeRecordStore();
      } catch(Exception e) {}
    }
  }
  
  /**
   * Writes tiles newest first by repeatedly picking the largest timestamp and removing it, which
   * empties the in-memory table; timestamps 5, 9, 7 are written as 9, 7, 5. A write error stops
   * the loop and leaves the unwritten tiles in the table.
   */
  public final synchronized void saveTiles() {
    synchronized( this.tiles ) {
      try {
        try { RecordStore.deleteRecordStore("IMHeregm"); } catch(Exception e) { e.printStackTrace(); }
        RecordStore rs = RecordStore.openRecordStore("IMHeregm", true);
        
        int tilesSaved = 0;
        try {
          // write tiles one record each, most recently used first
          while( !this.tiles.isEmpty() ) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream eos = new DataOutputStream( b );
            Enumeration e;
            MapTile newestTile = (MapTile) ( e = this.tiles.elements() ).nextElement();
            while( e.hasMoreElements() ) {
              MapTile n = (MapTile) e.nextElement();
              if( n.timestamp > newestTile.timestamp ) newestTile = n;
            }
            
            newestTile.writeTo( eos );
            byte[] data = b.toByteArray();
            rs.addRecord( data, 0, data.length );
            
            this.tiles.remove( newestTile.tileKey() );
            tilesSaved++;
          }
        } catch(Exception e) { e.printStackTrace(); }
        
        // Closed even when writing stopped early, so the records added so far are kept.
        rs.closeRecordStore();
        
        System.out.println("tiles_saved=" + tilesSaved);
      } catch(Exception e) { e.printStackTrace(); }
    }
  }
  
  public final void clearTiles() {
    synchronized( this.tiles ) {
      this.tiles.clear();
    }
  }

  // drops least recently used tiles while memory is low
  public final void evictTiles() {
    // Removes the tile with the smallest timestamp, collecting garbage each time, until memory is
    // back above the threshold or fewer than minTileCount tiles remain; with minTileCount 35 and
    // 35 tiles, one removal ends the loop.
    Runtime rt = Runtime.getRuntime();
    rt.gc();
    System.out.println("free bytes=" + rt.freeMemory());
    while( rt.freeMemory() < this.minFreeMemory && this.tiles.size() >= this.minTileCount ) {
      synchronized(this.tiles) {
        Enumeration e;
        MapTile oldestTile = (MapTile) (e = this.tiles.elements()).nextElement();
        while( e.hasMoreElements() ) {
          MapTile n = (MapTile) e.nextElement();
          if( n.timestamp < oldestTile.timestamp ) oldestTile = n;
        }
        
        this.scanTileKeys();
        System.out.println("remove " + oldestTile + " min_number_of_tiles=" + this.minTileCount);
        this.tiles.remove( oldestTile.tileKey() );
      }
      rt.gc();
    }
  }
  private void scanTileKeys(){
    for(Enumeration e=this.tiles.keys(); e.hasMoreElements();) {
      e.nextElement();
    }
  }
  
  /**
   * A hit refreshes the tile's timestamp, which marks it as recently used for eviction and save
   * order. A miss, or a tile without an image or older than seven days (604,800,000 ms), returns
   * null and queues a download.
   */
  public final Image getTile(int tileX, int tileY, int zoomLevel, int geo) {
    Image img = null;
    TileKey tileKey = new TileKey( tileX, tileY, zoomLevel, geo );
    Object lookup = null;
    synchronized(this.tiles) {
      lookup = tiles.get(tileKey);
    }
    MapTile tile = null;
    if( lookup != null ) {
      tile = (MapTile) lookup;
      // The long literal keeps the week in milliseconds in long arithmetic.
      if( tile.getImage() == null || tile.timestamp + 1000L*60*60*24*7 < System.currentTimeMillis() ) {
        System.out.println("getImage (" + tileX + "," + tileY + "," + zoomLevel + " reload");
        synchronized( this.tiles ) {
          TileKey staleKey = tile.tileKey();
          System.out.println("c5");
          // The stale entry is removed so it is not served again, and a new tile with the same key
          // is queued in its place.
          this.tiles.remove( staleKey );
        }
        tile = new MapTile(tileKey);
      }
      else {
        tile.timestamp = System.currentTimeMillis();
        return tile.getImage();
      }
    }
    else {
      tile = new MapTile(tileKey);
    }
    // the download thread fetches it
    this.enqueueTile( tile );
    return img;
  }
  
  /**
   * Skips tiles already queued, compared with equals, so repeated redraws do not queue the same
   * tile twice.
   */
  private void enqueueTile(MapTile tile) {
    synchronized( this.pendingTiles ) {
      for(int i=0; i<this.pendingTiles.size(); i++)
        if( tile.equals( this.pendingTiles.elementAt(i) ) )
          return;
      pendingTiles.addElement( tile );
    }
  }
  
  /**
   * Uses the same freshness rule as getTile, so a tile that was queued and then loaded by an
   * earlier request is not downloaded again.
   */
  private boolean isTileFresh(MapTile tile) {
    Object lookup = null;
    synchronized(this.tiles) {
      lookup = tiles.get( tile.tileKey() );
    }
    MapTile cachedTile = null;
    if( lookup != null ) {
      cachedTile = (MapTile) lookup;
      // The week in milliseconds, 604,800,000, still fits in an int here.
      if( cachedTile.getImage() != null && cachedTile.timestamp + 1000*60*60*24*7 >= System.currentTimeMillis() ) return true;
    }
    return false;
  }
  
  public final void clearQueue() {
    synchronized( this.pendingTiles ) {
      this.pendingTiles.removeAllElements();
    }
  }
  
  private MapTile peekQueue() {
    MapTile t = null;
    synchronized( this.pendingTiles ) {
      if( this.pendingTiles.size() > 0 ) t = (MapTile) this.pendingTiles.elementAt(0);
    }
    return t;
  }
  
  private void popQueue() {
    synchronized( this.pendingTiles ) {
      if( this.pendingTiles.size() > 0 ) this.pendingTiles.removeElementAt(0);
    }
  }
  
  /**
   * Evicts before inserting so the new tile has room, and stamps it as just used.
   */
  private void storeTile(MapTile tile) {
    this.evictTiles();
    tile.timestamp = System.currentTimeMillis();
    synchronized(this.tiles) {
      this.tiles.put( tile.tileKey(), tile );
    }
  }
  
  /**
   * Number of downloads started, passed to the listener before each fetch.
   */
  private int loadCounter = 0;
  
  /**
   * Sleeps 300 ms whenever the queue is empty. A tile is popped before it is fetched, so a tile
   * whose fetch fails is dropped rather than retried; it is queued again only by a later getTile.
   */
  public final void run() {
    // loop pops another queued tile object then each tile downloads its own image
    while(this.running) {
      try {
        MapTile tile = peekQueue();
        if( tile == null ) {
          Thread.sleep(300);
          continue;
        }
        this.popQueue();
        if( !isTileFresh( tile ) ) {
          if( this.listener != null ) {
            this.listener.onTileRequested( this.loadCounter );
          }
          this.loadCounter++;
          tile.fetch();
          this.storeTile( tile );
          if( this.listener != null ) {
            this.listener.onTileLoaded();
          }
        }
      }
      catch(Exception e) {
        // Exceptions here come from fetching, storing or the listener; the loop keeps running
        // after a pause.
        if( this.retryCount > maxRetries ) {
          App.alert(e.getMessage());
          this.retryCount = 0;
        }
        else {
          this.retryCount++;
        }
        e.printStackTrace();
        try{Thread.sleep(300);}catch(Exception e2){}
      }
    }
  }
}
