/*
 * Feeds FullTest sightings of message ids on ports and checks the report's "goal : port count :
 * id" lines. An f0 id meets its goal on exactly one port. The others need eight ports within a
 * time window: 00c meets it with 8, while f0b on 2 ports fails.
 */
package sim;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import testing.Probe;

public class FullTestTest {

    @Test
    public void reportsWhetherEachOfferReachedItsGoal() throws Exception {
        FullTest test = new FullTest();
        test.sawMessage("f0a", 15000);
        test.sawMessage("f0b", 15000);
        test.sawMessage("f0b", 15001);
        for (int counter = 0; counter < 8; counter++)
            test.sawMessage("00c", 15000 + counter);
        for (int counter = 0; counter < 7; counter++)
            test.sawMessage("00d", 15000 + counter);
        // Waits long enough that the next sighting falls outside the window.
        Thread.sleep(600);
        // Past the window, the eighth port does not count.
        test.sawMessage("00d", 15007);
        String report = Probe.capture(test::report);
        // Compared as sets, so the order of report lines does not matter here.
        assertEquals(new HashSet<>(Arrays.asList("true : 1 : f0a", "false : 2 : f0b", "true : 8 : 00c", "false : 7 : 00d")),
                new HashSet<>(Arrays.asList(report.split("\n"))));
    }
}
