/*
 * Checks the bootstrap client against a bootstrap server that runs on a daemon thread in the same
 * JVM, over a freshly generated simulation of 10 public and 10 private nodes. The client's printed
 * reply is split into three headed sections. Its ids are matched against ids.csv and its hints
 * against bootstrap.csv, the files read back after the simulation is built. A second test checks
 * the usage message printed when no group name is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import sim.NetworkSim;
import testing.Probe;

public class BootstrapTest {

  @Test
  public void clientPrintsTheServersRepeatableAnswer() throws Exception {
    // Old CSV files would be read back by NetworkSim instead of a new network being generated, so
    // they are removed first.
    Probe.deleteCsvFiles();
    new NetworkSim(10, 10);
    Thread serverThread = new Thread(new BootstrapServer(10));
    serverThread.setDaemon(true);
    serverThread.start();
    System.setProperty("bootstrap.host", "localhost");

    String reply = Probe.capture(() -> BootstrapClient.main(new String[] {"team1"}));
    // The server, in this JVM, logs the name on the same standard output before it answers.
    assertTrue(reply.startsWith("Running for: team1\n"));
    // Drops the server's log line. The 16 lines that remain are: header at 0, five public ids at 1
    // to 5, header at 6, five private ids at 7 to 11, header at 12, and three hints at 13 to 15.
    String[] lines = reply.substring(reply.indexOf('\n') + 1).split("\n");
    assertEquals(16, lines.length);
    assertEquals("Public node targets (part 3)", lines[0]);
    assertEquals("Private node targets (part 4)", lines[6]);
    assertEquals("Bootstrap hints", lines[12]);
    List<String> ids = Files.readAllLines(Paths.get("ids.csv"));
    List<String> hints = Files.readAllLines(Paths.get("bootstrap.csv"));
    for (int counter = 1; counter < 6; counter++) {
      // The first ten lines of ids.csv are the public nodes and the next ten the private ones, so
      // counter + 6 maps each public slot 1..5 onto private slot 7..11.
      assertTrue(ids.subList(0, 10).contains(lines[counter]));
      assertTrue(ids.subList(10, 20).contains(lines[counter + 6]));
    }
    for (int counter = 13; counter < 16; counter++)
      assertTrue(hints.contains(lines[counter]));
    // A second run for the same name must print exactly the same text, the server's log line
    // included.
    assertEquals(reply, Probe.capture(() -> BootstrapClient.main(new String[] {"team1"})));
  }

  @Test
  public void clientWithoutANamePrintsTheUsage() throws Exception {
    PrintStream oldErr = System.err;
    ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
    System.setErr(new PrintStream(errBytes, true));
    try {
      BootstrapClient.main(new String[0]);
    }
    finally {
      // Restored in finally so that a throwing main cannot leave standard error redirected for
      // later tests.
      System.setErr(oldErr);
    }
    assertEquals("Usage: java -jar bootstrap.jar <group name>\n", errBytes.toString());
  }
}
