/*
 * Opens one non-blocking server channel per public node, registers them all on a single selector,
 * and runs one loop that accepts connections for whichever node's port is ready. Each accepted
 * socket gets a ConnectionManager for reading and an OutgoingManager for writing, linked before
 * the node is asked to take the pair. A null answer starts both as daemon threads; any other
 * answer is written back as text and the socket is closed.
 */
package network;

import data.Id;
import data.Node;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class NioNodeListener implements Runnable{

    private Selector incomingSelector;

    public NioNodeListener(HashMap<Id, Node> publicNodeMap) throws IOException {
        incomingSelector = Selector.open();
        for (Node tNode : publicNodeMap.values()) {
            ServerSocketChannel tServerSocket = ServerSocketChannel.open();
            // Binds the node's Id port on the wildcard address, so the node is reachable on every
            // local interface.
            tServerSocket.bind(new InetSocketAddress(tNode.getId().getPort()));
            tServerSocket.configureBlocking(false);
            SelectionKey tKey = tServerSocket.register(incomingSelector, SelectionKey.OP_ACCEPT);
            // The attached node lets the accept loop tell which node owns a ready channel without
            // a separate lookup.
            tKey.attach(tNode);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Blocks until at least one registered channel has a connection waiting; only
                // OP_ACCEPT was registered, which makes the cast to ServerSocketChannel below
                // valid for every selected key.
                incomingSelector.select();

                Set<SelectionKey> readyKeys = incomingSelector.selectedKeys();
                Iterator<SelectionKey> readyKeyIter = readyKeys.iterator();

                while (readyKeyIter.hasNext()) {
                    SelectionKey tKey = readyKeyIter.next();
                    ServerSocketChannel srvChannel = (ServerSocketChannel) tKey.channel();

                    Node incNode = (Node) tKey.attachment();

                    // Accept the incoming conn
                    SocketChannel incChannel = srvChannel.accept();
                    // Accepted channels start in blocking mode, which lets the two per-connection
                    // threads use the plain socket streams.
                    Socket incConn = incChannel.socket();
                    try {
                        // The remote address string serves as the id passed to dcHost and in
                        // thread names, so two connections from one address share it.
                        String hostStr = incConn.getInetAddress().toString();
                        ConnectionManager connManage = new ConnectionManager(hostStr, incConn, incNode);
                        OutgoingManager outManage = new OutgoingManager(hostStr, incNode, incConn.getOutputStream());
                        connManage.setOut(outManage);
                        String response = incNode.offerIncConn(connManage, outManage);

                        if (response == null) {
                            // start the conn / out threads going
                            incConn.setSendBufferSize(8);
                            Thread connThread = new Thread(connManage);
                            connThread.setName("Conn Manager " + hostStr + " for " + incNode.getId().getPort());
                            connThread.setDaemon(true);
                            connThread.start();
                            // Started directly, so the cleanup thread's interrupt reaches it.
                            outManage.setName("Out Manager " + hostStr + " for " + incNode.getId().getPort());
                            outManage.setDaemon(true);
                            outManage.start();
                        } else {
                            // write error message and close
                            incConn.getOutputStream().write(response.getBytes());
                            incConn.getOutputStream().flush();
                            // A zero linger time makes close abort the connection with a reset
                            // instead of the normal close handshake.
                            incConn.setSoLinger(true, 0);
                            incConn.close();
                        }
                    } catch (IOException e) {
                        // A failure with one connection closes its socket, and the loop goes on.
                        e.printStackTrace();
                        incConn.close();
                    }

                    // The selector never clears its selected set itself; without this removal the
                    // same key would be handled again on the next pass.
                    readyKeyIter.remove();
                }
            }
        } catch (IOException e) {
            // An I/O error outside one connection's handling ends the loop that serves every
            // public node.
            e.printStackTrace();
        }
    }
}
