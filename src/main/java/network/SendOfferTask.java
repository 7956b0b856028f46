/*
 * Wraps a single enqueue of one message onto a connection's outgoing queue as a Runnable, to be
 * run by another thread.
 */
package network;

import data.Message;

public class SendOfferTask implements Runnable {

    private ConnectionManager out;
    private Message toWrite;

    public SendOfferTask(Message msg, ConnectionManager out) {
        this.out = out;
        toWrite = msg;
    }

    @Override
    public void run() {
        out.enqueMessage(toWrite);
    }

}
