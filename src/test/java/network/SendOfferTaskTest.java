/*
 * Connects a client to a server socket on an ephemeral port. The accepted end is wired into a
 * ConnectionManager and a running OutgoingManager thread, and running a SendOfferTask directly
 * must deliver the offer's wire bytes to the client.
 */
package network;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import data.Id;
import data.Message;
import data.Node;
import testing.Probe;

public class SendOfferTaskTest {

    @Test
    public void runPutsTheOfferOnItsConnection() throws Exception {
        ServerSocket serveSocket = new ServerSocket(0);
        Socket client = Probe.connect("127.0.0.51", serveSocket.getLocalPort());
        Socket incConn = serveSocket.accept();
        Node parent = new Node(new Id(0));
        ConnectionManager connManage = new ConnectionManager("/127.0.0.51", incConn, parent);
        OutgoingManager outManage = new OutgoingManager("/127.0.0.51", parent, incConn.getOutputStream());
        // The connection manager is given its outgoing manager before the task runs through it.
        connManage.setOut(outManage);
        outManage.setDaemon(true);
        outManage.start();

        Message offer = new Message(false, true);
        new SendOfferTask(offer, connManage).run();
        // The wire form is two newline-ended lines. ask strips the newlines, so they are rejoined
        // and the last one is added back.
        assertEquals(new String(offer.getWireBytes()), String.join("\n", Probe.ask(client, "", 2)) + "\n");
    }
}
