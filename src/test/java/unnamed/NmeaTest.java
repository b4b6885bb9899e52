package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** How the Bluetooth GPS's NMEA sentences become a position: hemispheres, checksums, sentences without a fix. */
public class NmeaTest
{
    @Test
    public void sentencesToPosition() throws Exception
    {
        App.settings = new MapCache();  /* no location device: nothing is opened */
        LocationService gps = new LocationService();

        gps.handleSentence("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        // 4807.038 N is 48 degrees 7.038 minutes: 48 + 7.038 / 60 = 48.1173.
        assertEquals(48.1173, gps.getPoint().lat, 0.0001);
        // 01131.000 E gives 11 + 31 / 60 = 11.516667.
        assertEquals(11.516667, gps.getPoint().lon, 0.0001);

        gps.handleSentence("$GPRMC,225446,A,3351.000,S,15112.600,W,000.5,054.7,191194,020.3,E*78");  /* checksum off by one */
        // The position is kept: a sentence with a bad checksum is dropped.
        assertEquals(48.1173, gps.getPoint().lat, 0.0001);
        gps.handleSentence("$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75");  /* satellites, no position */
        assertEquals(48.1173, gps.getPoint().lat, 0.0001);

        gps.handleSentence("$GPRMC,225446,A,3351.000,S,15112.600,W,000.5,054.7,191194,020.3,E*79");
        // S and W make both values negative: 33 + 51 / 60 = 33.85 and 151 + 12.6 / 60 = 151.21.
        assertEquals(-33.85, gps.getPoint().lat, 0.0001);
        assertEquals(-151.21, gps.getPoint().lon, 0.0001);

        // Status V marks an RMC without a valid fix, which clears the position.
        gps.handleSentence("$GPRMC,225446,V,3351.000,S,15112.600,W,000.5,054.7,191194,020.3,E*6E");
        assertNull(gps.getPoint());
        gps.handleSentence("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        assertNotNull(gps.getPoint());
        // Fix quality 0 with empty fields means no fix, so no position.
        gps.handleSentence("$GPGGA,123519,,,,,0,00,,,M,,M,,*6B");
        assertNull(gps.getPoint());

        assertEquals("GPGGA", new DelimitedTokenizer("GPGGA", ",").next());  /* one field: no delimiter in it */
    }
}
