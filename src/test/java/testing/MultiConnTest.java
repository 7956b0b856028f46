package testing;

import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

public class MultiConnTest
{
    @Test
    public void multiConnPrintsTheServersBytes() throws Exception
    {
        Thread serverThread = new Thread(() ->
        {
            try
            {
                MiscTestServer.main(new String[0]);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        serverThread.setDaemon(true);
        serverThread.start();
        // Port 8004 is bound last, so once it answers all five are up.
        for (int tries = 0; tries < 50; tries++)
        {
            try
            {
                new Socket("localhost", 8004).close();
                break;
            }
            catch (Exception e)
            {
                Thread.sleep(100);
            }
        }
        // The server logs the connection on the same standard output, before the bytes arrive.
        assertTrue(Probe.capture(() -> MultiConn.main(new String[0])).endsWith("\n0\n1\n2\n3\n"));
    }
}
