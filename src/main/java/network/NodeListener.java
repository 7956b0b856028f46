/*
 * Listens for one node on one port with a blocking ServerSocket and hands each accepted socket to
 * a ConnectionManager and OutgoingManager pair, asking the node whether to take it. A null answer
 * starts both as daemon threads; any other answer is sent back as text and the socket is closed
 * with a reset. shutdown closes the server socket, which makes the pending accept throw and ends
 * run through the outer catch.
 */
package network;

import data.Node;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class NodeListener implements Runnable {

    private Node parent;
    private ServerSocket serveSocket;

    public NodeListener(int port, Node parent) throws IOException {
        this.parent = parent;
        // Binding in the constructor means a port already in use fails here, as an IOException to
        // the caller, before any thread starts.
        serveSocket = new ServerSocket(port);
    }


    public void shutdown() {
        try {
            serveSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        try {
            while (true) {
                // accept sits outside the inner try, so its failure, including the one shutdown
                // causes, leaves the loop for good.
                Socket incConn = serveSocket.accept();
                try {
                    String remoteHostStr = incConn.getInetAddress().toString();
                    ConnectionManager connManage = new ConnectionManager(remoteHostStr, incConn, parent);
                    OutgoingManager outManage = new OutgoingManager(remoteHostStr, parent, incConn.getOutputStream());
                    connManage.setOut(outManage);
                    // A null return means the node took the connection; any other string is the
                    // rejection text.
                    String response = parent.offerIncConn(connManage, outManage);
                    if (response == null) {
                        // start the conn / out threads going
                        incConn.setSendBufferSize(8);
                        Thread connThread = new Thread(connManage);
                        connThread.setName("Conn Manager " + remoteHostStr + " for " + parent.getId().getPort());
                        connThread.setDaemon(true);
                        connThread.start();
                        outManage.setName("Out Manager " + remoteHostStr + " for " + parent.getId().getPort());
                        outManage.setDaemon(true);
                        outManage.start();
                    } else {
                        // write error message and close
                        incConn.getOutputStream().write(response.getBytes());
                        incConn.getOutputStream().flush();
                        incConn.setSoLinger(true, 0);
                        incConn.close();
                    }
                } catch (IOException e) {
                    // A failure with one connection closes its socket, and the listener goes on.
                    e.printStackTrace();
                    incConn.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
