/*
 * Reads one socket line by line, and for each line equal to OFFER treats the next line as a
 * message id and reports it to the shared FullTest. Other lines are skipped; the loop ends only
 * through an exception, which is printed.
 */
package sim;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

public class FullTestWorker implements Runnable {

    private FullTest parent;
    private Socket mySocket;

    public FullTestWorker(FullTest parent, Socket sock) {
        this.parent = parent;
        mySocket = sock;
    }

    @Override
    public void run() {

        // Closing the reader at the end closes the socket.
        try (BufferedReader inBuff = new BufferedReader(new InputStreamReader(mySocket.getInputStream()))) {
            while (true) {
                String readline = inBuff.readLine();
                if (readline.equals("OFFER")) {
                    String msgId = inBuff.readLine();
                    // The socket's remote port is the node's port, the same number main used to
                    // connect.
                    parent.sawMessage(msgId, mySocket.getPort());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
