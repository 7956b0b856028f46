/*
 * Sends a PEERS line to a local server on port 10920 and prints up to 1024 bytes of its reply.
 */
package testing;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LiveTest
{
    public static void main(final String[] args) throws Exception
    {
        Socket c2 = new Socket();
        c2.connect(new InetSocketAddress(InetAddress.getLocalHost(), 10920));
        c2.getOutputStream().write("PEERS\n".getBytes());
        c2.getOutputStream().flush();
        byte[] buff = new byte[1024];
        Thread.sleep(2000);
        c2.getInputStream().read(buff);
        System.out.println(new String(buff));
        // A zero linger time makes close reset the connection instead of closing it normally.
        c2.setSoLinger(true, 0);
        c2.close();
    }
}
