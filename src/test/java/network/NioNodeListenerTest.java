package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
            assertEquals(8, peers.size());
            for (String tLine : peers)
                assertTrue(tLine, tLine.matches("[0-9a-f]{64}@[0-9.]+:212\\d\\d"));
        }
        assertEquals("ALREADY CONNECTED", Probe.ask(Probe.connect("127.0.0.41", 21200), "", 1).get(0).substring(0, 17));
    }
}
