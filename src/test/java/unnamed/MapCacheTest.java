/*
 * Exercises the settings object's tile cache and its saved records inside the running app. Zooming
 * in three times fills the cache past its minimum count. Eviction with a free-memory target that
 * can never be met trims it. A tile made stale is refused and then fetched again. Tiles and
 * settings must survive a save, clear and load. The steps change fields on App.settings directly,
 * so their order matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/** The tile cache and the settings record, inside the running app: eviction by free memory, stale tiles, save and load. */
public class MapCacheTest
{
    @AfterClass
    public static void stop()
    {
        Midlet.stop();
    }

    @Test
    public void tileCacheRules() throws Exception
    {
        Midlet.start(true);
        Midlet.await(MapCanvas.class);
        int minTiles = (Integer) Midlet.field(App.settings, "minTileCount");
        for (int zoom = 11; zoom <= 13; zoom++)
        {
            // Key 1 is pressed once per pass, three times, with a second after each for tiles to
            // arrive; the loop variable only counts passes.
            Midlet.key(Canvas.KEY_NUM1);
            Thread.sleep(1000);
        }
        Midlet.until(() -> Midlet.tiles().size() > minTiles);

        // After this eviction, minTileCount - 1 tiles must remain; a minimum of 12 leaves 11.
        App.settings.minFreeMemory = Integer.MAX_VALUE;  /* no memory is ever free enough: keep only what a screen needs */
        App.settings.evictTiles();
        // Restores 200 KB, so later steps don't evict down to the minimum again.
        App.settings.minFreeMemory = 200 * 1024;
        assertEquals(minTiles - 1, Midlet.tiles().size());

        // After leaving the map, no screen asks for tiles, so the count stays fixed for the checks
        // below.
        Midlet.command("Back");  /* no more screens ask for tiles */
        Midlet.await(LoginForm.class);
        MapTile kept = (MapTile) Midlet.tiles().elements().nextElement();
        TileKey keptKey = kept.tileKey();
        // Set 8 days back (691,200,000 ms). getTile must refuse this tile and then fetch it again,
        // with a timestamp within the last minute.
        kept.timestamp = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        assertNull(App.settings.getTile(keptKey.x, keptKey.y, keptKey.zoom, keptKey.type));
        Midlet.until(() -> App.settings.getTile(keptKey.x, keptKey.y, keptKey.zoom, keptKey.type) != null);
        assertTrue(((MapTile) Midlet.tiles().get(keptKey)).timestamp > System.currentTimeMillis() - 60000);

        // A save, clear and load round trip must restore the same tile count and the refreshed
        // tile.
        int count = Midlet.tiles().size();
        App.settings.saveTiles();
        App.settings.clearTiles();
        App.settings.loadTiles();
        assertEquals(count, Midlet.tiles().size());
        assertNotNull(Midlet.tiles().get(keptKey));

        App.settings.zoomLevel = 7;
        App.settings.mapType = 1;
        App.settings.locationDevice = 2;
        App.settings.serviceUrl = "btspp://0123456789AB:1";
        App.settings.mode = 3;
        App.settings.notifyMode = 1;
        MapView.addOrUpdateContact(52.37, 4.89, "bob@example.com");
        App.settings.saveSettings();
        // zoomLevel and contacts are overwritten before loadSettings, so the checks below can only
        // pass with the loaded values.
        App.settings.zoomLevel = 1;
        App.settings.contacts.clear();
        App.settings.loadSettings();
        assertEquals(7, App.settings.zoomLevel);
        assertEquals(1, App.settings.mapType);
        assertEquals(2, App.settings.locationDevice);
        assertEquals("btspp://0123456789AB:1", App.settings.serviceUrl);
        assertEquals(3, App.settings.mode);
        assertEquals(1, App.settings.notifyMode);
        assertTrue(App.settings.containsContact("bob@example.com"));
    }
}
