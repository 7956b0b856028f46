/*
 * Builds one simulation of 10 public and 3 private nodes for the whole class. It checks the CSV
 * files written on a first start, a restart that reads those files back with public nodes moved to
 * new ports, and the node's commands. It also checks the penalties and bans for a second
 * connection from one address, and that a closed or reset connection frees its address. Tests
 * share the simulation and files, so any test that rewrites ids.csv changes the ports the later
 * ones use.
 */
package sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import testing.Probe;

/**
 * Jobs 1 to 4 on a NetworkSim of 10 public and 3 private nodes. Each test connects from a loopback
 * address of its own.
 */
public class NetworkSimTest {

    /**
     * A peer line: a 64-digit hex id, @, an address, :, a port.
     */
    private static final String ID_LINE = "[0-9a-f]{64}@[0-9.]+:\\d+";

    @BeforeClass
    public static void firstStart() throws Exception {
        // Removes old files so the first NetworkSim generates a new network instead of rebuilding
        // one.
        Probe.deleteCsvFiles();
        new NetworkSim(10, 3);
    }

    private static List<String> lines(String name) throws Exception {
        return Files.readAllLines(Paths.get(name));
    }

    private static int publicPort(int line) throws Exception {
        // An ids.csv line is id,port. The file is read on each call, so ports moved by the restart
        // test are picked up.
        return Integer.parseInt(lines("ids.csv").get(line).split(",")[1]);
    }

    @Test
    public void firstStartWritesFilesAndListens() throws Exception {
        // 10 public plus 3 private ids, and one bootstrap line per public node.
        assertEquals(13, lines("ids.csv").size());
        assertEquals(10, lines("bootstrap.csv").size());
        for (String tLine : lines("friends.csv"))
            assertEquals(3, tLine.split(",").length);
        for (String tLine : lines("conns.csv"))
            assertTrue(tLine.split(",").length >= 9);
        for (int counter = 0; counter < 10; counter++)
            Probe.connect("127.0.0.11", publicPort(counter)).close();
    }

    @Test
    public void restartRebuildsFromFilesOnTheirPorts() throws Exception {
        List<String> ids = lines("ids.csv");
        List<String> newIds = new ArrayList<>(ids);
        // Keeps each public id and moves it to port 21100 + counter, so the restart can be seen
        // binding the ports named in the file.
        for (int counter = 0; counter < 10; counter++)
            newIds.set(counter, ids.get(counter).split(",")[0] + "," + (21100 + counter));
        Files.write(Paths.get("ids.csv"), newIds);

        new NetworkSim(10, 3);
        List<String> firstPeers = Arrays.asList(lines("conns.csv").get(0).split(","));
        // The first field of each conns.csv line is the node's own id, and its peers follow.
        assertEquals(ids.get(0).split(",")[0], firstPeers.get(0));
        Socket tSocket = Probe.connect("127.0.0.12", 21100);
        for (String tLine : Probe.ask(tSocket, "PEERS\n", 8)) {
            String peerId = tLine.split("@")[0];
            assertTrue(firstPeers.contains(peerId));
            // A public peer is announced on its new port.
            for (int counter = 0; counter < 10; counter++)
                if (ids.get(counter).startsWith(peerId))
                    assertTrue(tLine.endsWith(":" + (21100 + counter)));
        }
    }

    @Test
    public void publicNodeAnswersCommands() throws Exception {
        Socket tSocket = Probe.connect("127.0.0.13", publicPort(0));
        List<String> peers = Probe.ask(tSocket, "PEERS\n", 8);
        assertEquals(8, peers.size());
        for (String tLine : peers)
            assertTrue(tLine, tLine.matches(ID_LINE));
        String pullId = peers.get(0).split("@")[0];
        // PULL of an announced peer id is answered by one hex line.
        assertTrue(Probe.ask(tSocket, "PULL\n" + pullId + "\n", 1).get(0).matches("[0-9a-f]+"));
        // An OFFER followed by ACK and an unknown word gets ERROR.
        assertEquals(Arrays.asList("ERROR"), Probe.ask(tSocket, "OFFER\nACK\nBOGUS\n", 1));
        // A PULL reply comes after the replies to the commands before it.
        StringBuilder commands = new StringBuilder();
        for (int counter = 0; counter < 1000; counter++)
            commands.append("PEERS\n");
        List<String> replies = Probe.ask(tSocket, commands + "PULL\n" + pullId + "\n", 8001);
        assertTrue(replies.get(8000).matches("[0-9a-f]+"));
    }

    @Test
    public void secondConnectionIsPenalizedThenBanned() throws Exception {
        int port = publicPort(1);
        Socket first = Probe.connect("127.0.0.14", port);
        assertEquals(8, Probe.ask(first, "PEERS\n", 8).size());
        assertTrue(Probe.ask(Probe.connect("127.0.0.14", port), "", 1).get(0).startsWith("ALREADY CONNECTED: MAJOR PENALTY"));
        assertTrue(Probe.ask(Probe.connect("127.0.0.14", port), "", 1).get(0).startsWith("ALREADY CONNECTED: MAJOR PENALTY"));
        assertTrue(Probe.ask(Probe.connect("127.0.0.14", port), "", 1).get(0).startsWith("USER IS CURRENTLY BANNED FOR: "));
    }

    @Test
    public void closedOrFailedConnectionIsDroppedAndItsAddressFreed() throws Exception {
        int port = publicPort(2);
        Socket closed = Probe.connect("127.0.0.15", port);
        assertEquals(8, Probe.ask(closed, "PEERS\n", 8).size());
        // The node's read ends at a normal close, and its cleanup thread frees the address.
        closed.close();
        // Gives the node time to drop the connection before the same address connects again.
        // Otherwise the new connection would be rejected as a second one.
        Thread.sleep(1000);
        Socket broken = Probe.connect("127.0.0.15", port);
        assertEquals(8, Probe.ask(broken, "PEERS\n", 8).size());
        // A reset makes the node's read fail, with the same result.
        broken.setSoLinger(true, 0);
        broken.close();
        Thread.sleep(1000);
        assertEquals(8, Probe.ask(Probe.connect("127.0.0.15", port), "PEERS\n", 8).size());
    }
}
