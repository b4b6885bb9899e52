/*
 * Drives the map screen end to end against the local BridgeServer that Midlet.start(true) installs
 * as the HTTP proxy. A single test pans, zooms, opens help, applies and then cancels settings,
 * searches businesses, opens a result and reuses a recent query, then flushes the tile cache. Each
 * step waits for the screen it expects, so the steps only work in this order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/** The map screen against the stand-in tile and search servers: keys, help, settings, business search, cache. */
public class MapTest
{
    @AfterClass
    public static void stop()
    {
        Midlet.stop();
    }

    @Test
    public void mapJobs() throws Exception
    {
        Midlet.start(true);
        MapCanvas map = Midlet.await(MapCanvas.class);
        MapViewport start = App.settings.viewport;
        // Tiles are looked up by tile column, row, zoom level and map type; the map type here is
        // 0, and it becomes 1 after the Map type choice below.
        Midlet.until(() -> App.settings.getTile(start.tileX, start.tileY, 10, 0) != null);

        int x = App.settings.viewport.baseOffsetX;
        Midlet.key(Canvas.RIGHT);
        // A RIGHT press pans by 32; the second value accepts the same step once the offset has
        // wrapped by 256.
        Midlet.until(() -> App.settings.viewport.baseOffsetX == x - 32 || App.settings.viewport.baseOffsetX == x - 32 + 256);
        Midlet.key(Canvas.KEY_NUM1);
        Midlet.until(() -> App.settings.zoomLevel == 11);
        Midlet.key(Canvas.KEY_NUM7);
        Midlet.until(() -> App.settings.zoomLevel == 10);

        Midlet.command("Help");
        Midlet.awaitText("1: Zoom in");
        Midlet.command("Ok");
        Midlet.await(MapCanvas.class);

        Midlet.command("Settings");
        Midlet.await(SettingsForm.class);
        Midlet.choose("Unit (km/mi)", 1);
        Midlet.choose("Map type", 1);
        // The field takes kilobytes: 300 is checked below as 300 * 1024 = 307200.
        Midlet.type(LocaleStrings.freeMemoryHelp[0], "300");
        Midlet.command("Ok");
        Midlet.await(MapCanvas.class);
        assertEquals(1, App.account.unit);
        assertEquals(300 * 1024, App.settings.minFreeMemory);
        Midlet.command("Settings");
        Midlet.await(SettingsForm.class);
        Midlet.choose("Unit (km/mi)", 0);
        // Cancel must drop the unit change just made, so the unit asserted next is still 1.
        Midlet.command("Cancel");
        Midlet.await(MapCanvas.class);
        assertEquals(1, App.account.unit);
        Midlet.until(() -> ((String) Midlet.field(Midlet.field(map, "view"), "scaleText")).endsWith(" mi"));
        Midlet.until(() -> App.settings.getTile(App.settings.viewport.tileX, App.settings.viewport.tileY, 10, 1) != null);

        Midlet.command("Find business");
        Midlet.await(SearchForm.class);
        Midlet.type("Business (example: Dentist)", "zzz");
        Midlet.command("Ok");
        Midlet.awaitText("Info not available. Try another query.");
        // The map's network errors may also show up as messages, so all of them are cleared before
        // the search form is used again.
        Midlet.dismissMessages();
        Midlet.type("Business (example: Dentist)", "dent");
        Midlet.type("Radius (mi)", "5");
        Midlet.command("Ok");
        Midlet.await(MapCanvas.class);
        Vector flags = (Vector) Midlet.field(Midlet.field(map, "view"), "markers");
        assertEquals(2, flags.size());
        SearchResult park = (SearchResult) flags.elementAt(1);
        map.setLocation(park.getLatitude(), park.getLongitude());
        // The pause lets the map reach the new centre before FIRE is pressed on it.
        Thread.sleep(500);
        Midlet.key(Canvas.FIRE);
        javax.microedition.lcdui.Form details = Midlet.awaitText("Park Avenue Dentist");
        assertTrue(Midlet.text(details).contains("Phone: (212) 555-0102"));
        // text() writes each label, a space, the item's text and a newline, so this matches a
        // review line with nothing after its label.
        assertTrue(Midlet.text(details).contains("Last Review: \n"));
        Midlet.command("Dial");
        Midlet.command("Ok");
        Midlet.await(MapCanvas.class);

        Midlet.command("Find business");
        Midlet.await(SearchForm.class);
        Midlet.link("Select recent business");
        Midlet.await(ItemMenuScreen.class);
        // One DOWN from the top entry lands on the earlier query, as the assert on the Business
        // field shows.
        Midlet.key(Canvas.DOWN);
        Midlet.command("Select");
        Midlet.await(SearchForm.class);
        assertEquals("dent", Midlet.item(javax.microedition.lcdui.TextField.class, "Business (example: Dentist)").getString());
        Midlet.command("Cancel");
        Midlet.await(MapCanvas.class);

        Midlet.stop();  /* flushed tiles can't come back now */
        Midlet.command("Flush Cache");
        Midlet.answer(true);
        Midlet.await(MapCanvas.class);
        // The flush is given time to finish before the cached tiles are counted.
        Thread.sleep(1000);
        assertEquals(0, Midlet.tiles().size());
    }
}
