/*
 * Listens on ports 8000 to 8004 with one selector thread. Each accepted connection gets the bytes
 * 0, 1, 2, 3 and is then closed.
 */
package testing;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class MiscTestServer
{
    public static void main(final String[] args) throws Exception
    {
        Selector sel = Selector.open();
        for (int counter = 0; counter < 5; counter++)
        {
            ServerSocketChannel serv = ServerSocketChannel.open();
            serv.bind(new InetSocketAddress(8000 + counter));
            serv.configureBlocking(false);
            // Only accept interest is registered, so every selected key below is a server channel
            // ready to accept.
            serv.register(sel, SelectionKey.OP_ACCEPT);
        }
        while (true)
        {
            sel.select();
            Set<SelectionKey> readyKeys = sel.selectedKeys();
            Iterator<SelectionKey> iter = readyKeys.iterator();
            while (iter.hasNext())
            {
                SelectionKey tKey = iter.next();
                ServerSocketChannel readyServSocket = (ServerSocketChannel) tKey
                        .channel();
                System.out.println("Connection on "
                        + readyServSocket.getLocalAddress().toString());
                SocketChannel sock = readyServSocket.accept();
                ByteBuffer outBuff = ByteBuffer.allocate(4);
                for (int counter = 0; counter < 4; counter++)
                    outBuff.put((byte) counter);
                // Flip sets the limit to 4 and the position to 0 so the write sends exactly the
                // four bytes just put.
                outBuff.flip();
                sock.write(outBuff);
                sock.close();
                // The selector never clears its selected set itself, so without this removal the
                // same key would be handled again after the next select.
                iter.remove();
            }
        }
    }
}
