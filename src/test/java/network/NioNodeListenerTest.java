/*
 * Builds ten nodes, each given all earlier ones as peers, and hands two of them to a single
 * NioNodeListener thread. Both of its ports must answer PEERS. A second connection from an address
 * that is already connected is rejected. A peer that resets while its rejection is pending does
 * not stop the port serving. The reset case is run once on the listener's port and once on a node
 * started on its own.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import data.Id;
import data.Node;
import testing.Probe;

public class NioNodeListenerTest {

    @Test
    public void oneThreadServesThePortsOfTwoNodes() throws Exception {
        HashMap<Id, Node> publicNodeMap = new HashMap<>();
        Node[] nodes = new Node[10];
        for (int counter = 0; counter < 10; counter++) {
            // The test reaches nodes built from ids 21200 and 21201 on those same port numbers,
            // and nodes[2] on 21202 once it is started.
            nodes[counter] = new Node(new Id(21200 + counter));
            for (int peer = 0; peer < counter; peer++)
                nodes[counter].addPeer(nodes[peer]);
        }
        publicNodeMap.put(nodes[0].getId(), nodes[0]);
        publicNodeMap.put(nodes[1].getId(), nodes[1]);
        Thread listenThread = new Thread(new NioNodeListener(publicNodeMap));
        listenThread.setDaemon(true);
        listenThread.start();

        for (int port = 21200; port < 21202; port++) {
            List<String> peers = Probe.ask(Probe.connect("127.0.0.41", port), "PEERS\n", 8);
            // Only eight lines are read, so this checks that at least eight peers are announced,
            // each of them as id@address:port.
            assertEquals(8, peers.size());
            for (String tLine : peers)
                assertTrue(tLine, tLine.matches("[0-9a-f]{64}@[0-9.]+:212\\d\\d"));
        }
        assertEquals("ALREADY CONNECTED", Probe.ask(Probe.connect("127.0.0.41", 21200), "", 1).get(0).substring(0, 17));
        peerResetsBeforeItsRejection(nodes[0], 21200);
        // nodes[2] is not in the listener's map, so it is started separately to check the same
        // case on its own port.
        nodes[2].startPublicNode();
        peerResetsBeforeItsRejection(nodes[2], 21202);
    }

    // The listener waits on the node, held here, while the peer resets, so writing the rejection
    // fails. The port goes on serving others.
    private static void peerResetsBeforeItsRejection(Node node, int port) throws Exception {
        assertEquals(8, Probe.ask(Probe.connect("127.0.0.42", port), "PEERS\n", 8).size());
        synchronized (node) {
            Socket second = Probe.connect("127.0.0.42", port);
            // Gives the listener time to reach the node's lock before the reset.
            Thread.sleep(300);
            // Linger zero makes close send a reset instead of a normal close.
            second.setSoLinger(true, 0);
            second.close();
        }
        // A fresh address shows the port still serves after the failed write.
        assertEquals(8, Probe.ask(Probe.connect("127.0.0.43", port), "PEERS\n", 8).size());
    }
}
