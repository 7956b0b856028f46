package network;

import data.Message;
import data.Node;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

/**
 * This object handles reading and processing incoming requests
 * from hosts connected to a Node.
 * */
public class ConnectionManager implements Runnable {

    private String idStr;
    private Socket connSocket;
    private Node parent;
    private OutgoingManager outChild;


    public ConnectionManager(String inIdStr, Socket incSocket, Node parent) {
        idStr = inIdStr;
        connSocket = incSocket;
        this.parent = parent;
    }

    public void setOut(OutgoingManager outChild) {
        this.outChild = outChild;
    }

    /**
     * Hashing and equality use only the remote address, so two connections from the same host
     * count as equal.
     */
    @Override
    public int hashCode() {
        return connSocket.getInetAddress().hashCode();
    }

    @Override
    public boolean equals(Object rhs) {
        ConnectionManager rhsConn = (ConnectionManager) rhs;
        return connSocket.getInetAddress().equals(rhsConn.connSocket.getInetAddress());
    }

    public void enqueMessage(Message msg) {
        outChild.enqueMessage(msg);
    }

    public InetAddress getRemoteAddr() {
        return connSocket.getInetAddress();
    }


    @Override
    public void run() {
        try {
            String cmdStr = "";
            int readByte;
            // Reads one byte at a time and casts each to a char, so only single-byte characters
            // come through intact.
            while ((readByte = connSocket.getInputStream().read()) != -1) {
                char readChar = (char) readByte;
                if (readChar == '\n') {
                    // we found an end of line, it is time to process the command
                    switch (cmdStr) {
                        case "OFFER":
                            break;
                        case "PULL":
                            // get the hash id
                            String msgIdStr = "";
                            // PULL expects exactly 64 id bytes after the command line, plus one
                            // more newline byte. If the stream ends early, the id is simply
                            // shorter.
                            for (int counter = 0; counter < 64; counter++) {
                                readByte = connSocket.getInputStream().read();
                                if (readByte != -1) {
                                    msgIdStr += (char) readByte;
                                }
                            }
                            // get the last newline
                            readByte = connSocket.getInputStream().read();

                            // FOR NOW: use a random large hex number
                            BigInteger messageBytes = new BigInteger(4096, Message.rng);
                            // A 4096-bit value gives at most 1024 hex digits (4096 / 4). Leading
                            // zeros are dropped, so the reply can be shorter.
                            String messageText = messageBytes.toString(16) + '\n';

                            // Queued like every other reply, so it follows earlier output.
                            outChild.enqueBytes(messageText.getBytes());
                            break;
                        case "PEERS":
                            List<byte[]> outBytes = parent.getPeersBytes();
                            for (byte[] tBytes : outBytes) {
                                outChild.enqueBytes(tBytes);
                            }
                            break;
                        case "ACK":
                            break;
                        default:
                            outChild.enqueBytes("ERROR\n".getBytes());
                            break;
                    }

                    connSocket.getOutputStream().flush();

                    // clear the command
                    cmdStr = "";
                }
                else {
                    cmdStr += readChar;
                    // The buffer is discarded once it reaches 10 characters without a newline, so
                    // commands longer than 9 characters are never matched.
                    if (cmdStr.length() == 10) {
                        // command too big, we just clear it
                        cmdStr = "";
                    }
                }
            }
            // A normal end of stream frees the address too.
            parent.dcHost(idStr);

        } catch (IOException e) {
            e.printStackTrace();
            // A read or write failure, including one caused by shutdown closing the socket, also
            // calls dcHost.
            parent.dcHost(idStr);
        }

    }

    public void shutdown() {
        if (!connSocket.isClosed()) {
            try {
                connSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
