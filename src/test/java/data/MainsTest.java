/*
 * Captures what the Id and Message mains print and checks only the form: hex digits with a fixed
 * prefix, followed by sizes.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testing.Probe;

public class MainsTest {

  @Test
  public void idAndMessageMainsPrintIdsOfTheirForm() throws Exception {
    String[] idLines = Probe.capture(() -> Id.main(new String[0])).split("\n");
    assertTrue(idLines[0].matches("80[0-9a-f]{62}"));
    assertEquals("64", idLines[1]);

    String[] msgLines = Probe.capture(() -> Message.main(new String[0])).split("\n");
    // A message line has an f0-prefixed 64-digit id, then 64, then a number. The next line has 128
    // hex digits and 128.
    assertTrue(msgLines[0].matches("f0[0-9a-f]{62} 64 \\d+"));
    assertTrue(msgLines[1].matches("[0-9a-f]{128} 128"));
  }
}
