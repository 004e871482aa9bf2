/*
 * Tests GMapFix's offset correction. Harness.fixdata stores longitude and latitude offsets for a
 * cell numbered by column then row, and each test reads them back through main, getfixed4P or
 * getfixed1P.
 */
package com.belraria.location;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GMapFixTest {

    @Test
    public void mainPrintsFiftyPositionsMovedByTheOffsets() throws Exception {
        // line 20 lies between the cells 1109..1110 x 309..310, which no other test reads
        Harness.fixdata(1109309, 0.004, -0.002);
        Harness.fixdata(1109310, 0.004, -0.002);
        Harness.fixdata(1110309, 0.004, -0.002);
        Harness.fixdata(1110310, 0.004, -0.002);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try {
            GMapFix.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String[] lines = out.toString().trim().split("\n");
        assertEquals(50, lines.length);
        // After a four-character prefix the line holds latitude then longitude, so the latitude
        // takes the -0.002 offset and the longitude the 0.004 one.
        String[] line20 = lines[20].substring(4).split(",");
        assertEquals(30.768549 + 0.21 - 0.002, Double.parseDouble(line20[0]), 1e-9);
        assertEquals(110.745196 + 0.21 + 0.004, Double.parseDouble(line20[1]), 1e-9);
    }

    @Test
    public void fourCellsAreWeighedByDistance() throws Exception {
        Harness.fixdata(1201401, 0.010, 0.100);
        Harness.fixdata(1201402, 0.030, 0.300);
        Harness.fixdata(1202401, 0.050, 0.500);
        Harness.fixdata(1202402, 0.070, 0.700);
        // Each expected column offset is the mean of its two cells' longitude offsets, e.g. (0.010
        // + 0.030) / 2 = 0.02, and each row offset is the mean of its latitude offsets, e.g.
        // (0.100 + 0.500) / 2 = 0.3.
        double[] fixed = GMapFix.getfixed4P(120.125, 40.175);
        // longitude: column 1201 (0.02) weighs 0.75, column 1202 (0.06) weighs 0.25
        assertEquals(120.125 + 0.02 * 0.75 + 0.06 * 0.25, fixed[0], 1e-9);
        // latitude: row 401 (0.3) weighs 0.25, row 402 (0.5) weighs 0.75
        assertEquals(40.175 + 0.3 * 0.25 + 0.5 * 0.75, fixed[1], 1e-9);
    }

    @Test
    public void cachedOffsetIsReadAgainOnlyAfterTheRingWrapsPastIt() throws Exception {
        Harness.fixdata(1300499, 0.001, 0.001);
        assertEquals(130.05 + 0.001, GMapFix.getfixed1P(130.05, 49.95)[0], 1e-9);
        // Changing the stored offset leaves the next answer unchanged, since the cell's old offset
        // is already cached.
        Harness.fixdata(1300499, 0.002, 0.002);
        assertEquals(130.05 + 0.001, GMapFix.getfixed1P(130.05, 49.95)[0], 1e-9);
        for (int i = 0; i < GMapFix.cacheSize; i++) {
            // Each call reads a different row, so cacheSize new entries push cell 1300499 out of
            // the ring.
            GMapFix.getfixed1P(130.05, 50.05 + 0.1 * i);
        }
        assertEquals(130.05 + 0.002, GMapFix.getfixed1P(130.05, 49.95)[0], 1e-9);
    }
}
