/*
 * Generates 16 public and 16 private nodes and connects a client to the first public node. It then
 * starts the round on a daemon thread and expects the first two lines after the PEERS reply to be
 * OFFER and an f0-prefixed 64-digit id.
 */
package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import testing.Probe;

public class RoundTest {

    @Test
    public void clientOfAPublicNodeReceivesItsOffer() throws Exception {
        Probe.deleteCsvFiles();
        NetworkSim sim = new NetworkSim(16, 16);
        int port = Integer.parseInt(Files.readAllLines(Paths.get("ids.csv")).get(0).split(",")[1]);
        Socket tSocket = Probe.connect("127.0.0.21", port);
        // The whole PEERS reply is read first, so the next lines read are the offer.
        assertEquals(8, Probe.ask(tSocket, "PEERS\n", 8).size());

        Thread simThread = new Thread(sim::run);
        // Daemon, so the round does not keep the JVM alive after the test.
        simThread.setDaemon(true);
        simThread.start();
        // Every public node is in a batch of 16, so its own offer reaches its client first.
        List<String> offer = Probe.ask(tSocket, "", 2);
        assertEquals("OFFER", offer.get(0));
        assertTrue(offer.get(1).matches("f0[0-9a-f]{62}"));
    }
}
