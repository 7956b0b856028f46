/*
 * Sends two PEERS commands to a node on loopback port 15000 and prints every byte returned until
 * the other side closes the connection.
 */
package sim;

import java.net.InetAddress;
import java.net.Socket;

public class SimpleTest {

    public static void main(String[] args) throws Exception {
        Socket tSocket = new Socket(InetAddress.getByName("127.0.0.1"), 15000);
        tSocket.getOutputStream().write("PEERS\n".getBytes());
        tSocket.getOutputStream().flush();

        tSocket.getOutputStream().write("PEERS\n".getBytes());
        tSocket.getOutputStream().flush();

        int charRead;
        while ((charRead = tSocket.getInputStream().read()) != -1) {
            System.out.print((char) charRead);
        }
    }
}
