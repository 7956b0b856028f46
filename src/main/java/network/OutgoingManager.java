package network;

import data.Message;
import data.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This object is responsible for outgoing messages.
 * The way it works is that all connections on a Node "enque"
 * mesages, and this house Outgoing connections then pulls from
 * the blocking queue and outputs the data.
 *
 * Every incoming or outgoing connection has a Outgoing handler.
 * */
public class OutgoingManager extends Thread {

    private BlockingQueue<byte[]> toWriteQueue;
    private Node parent;
    private String remoteId;
    private OutputStream outStream;
    private boolean killed;

    /**
     * Bounded capacity. add throws once 10000 entries are waiting, and enqueBytes then disconnects
     * the host.
     */
    private final static int MAX_QUEUE_SIZE = 10000;

    public OutgoingManager(String remoteId, Node parent, OutputStream outStr) {
        this.remoteId = remoteId;
        this.parent = parent;
        outStream = outStr;
        toWriteQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
        killed = false;
    }

    public void enqueMessage(Message incMessage) {
        enqueBytes(incMessage.getWireBytes());
    }

    public void enqueBytes(byte[] inBytes) {
        try {
            // add never blocks, so producers do not wait on a slow connection.
            toWriteQueue.add(inBytes);
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            parent.dcHost(remoteId);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Waits for the next message. An interrupt during the wait throws
                // InterruptedException and ends the thread.
                byte[] outMsg = toWriteQueue.take();

                // The interrupt flag is only checked after take, so the message just dequeued is
                // dropped.
                if (isInterrupted()) {
                    return;
                }

                try {
                    outStream.write(outMsg);
                    outStream.flush();
                }
                catch (IOException e) {
                    // A failed write disconnects the host, but the loop keeps taking from the
                    // queue.
                    parent.dcHost(remoteId);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
