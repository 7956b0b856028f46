/*
 * Connects to local port 8002, one of MiscTestServer's ports, and prints each byte that one read
 * returns.
 */
package testing;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class MultiConn
{
    public static void main(final String[] args) throws Exception
    {
        SocketChannel chan = SocketChannel.open(new InetSocketAddress(InetAddress.getLocalHost(), 8002));
        ByteBuffer inBuff = ByteBuffer.allocate(12);
        // The pause lets the reply arrive before the single read, which takes at most 12 bytes.
        Thread.sleep(1000);
        chan.read(inBuff);
        inBuff.flip();
        while (inBuff.hasRemaining())
        {
            System.out.println(inBuff.get());
        }
    }
}
