package testing;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: standard output of a program's main, and a client socket bound to a
 * loopback address of its own, since a node admits one connection per address.
 */
public class Probe
{
    public interface Main
    {
        void run() throws Exception;
    }

    public static String capture(Main main) throws Exception
    {
        PrintStream oldOut = System.out;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        try
        {
            main.run();
        }
        finally
        {
            System.setOut(oldOut);
        }
        return outBytes.toString();
    }

    public static Socket connect(String fromAddr, int port) throws Exception
    {
        Socket tSocket = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName(fromAddr), 0);
        tSocket.setSoTimeout(20000);
        return tSocket;
    }

    public static List<String> ask(Socket tSocket, String command, int lineCount) throws Exception
    {
        tSocket.getOutputStream().write(command.getBytes());
        tSocket.getOutputStream().flush();
        // One byte at a time, so nothing past the asked lines is taken from the socket.
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        while (lines.size() < lineCount)
        {
            int read = tSocket.getInputStream().read();
            if (read == -1)
                break;
            if (read == '\n')
            {
                lines.add(line.toString());
                line.setLength(0);
            }
            else
                line.append((char) read);
        }
        return lines;
    }

    public static void deleteCsvFiles()
    {
        for (String name : new String[] {"ids.csv", "friends.csv", "conns.csv", "bootstrap.csv"})
            new File(name).delete();
    }
}
