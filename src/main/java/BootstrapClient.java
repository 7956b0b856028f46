/*
 * Sends one group name, ended by a newline, to a bootstrap service on port 2002, then prints each
 * byte of the reply as a character until the server closes the connection. The host comes from the
 * bootstrap.host system property, or a built-in default when that property is unset.
 */
import java.net.InetAddress;
import java.net.Socket;

public class BootstrapClient {
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: java -jar bootstrap.jar <group name>");
    }
    else {
      Socket outSocket = new Socket(InetAddress.getByName(System.getProperty("bootstrap.host", "bootstrap-host.example")), 2002);
      outSocket.getOutputStream().write((args[0] + "\n").getBytes());
      outSocket.getOutputStream().flush();
      int read;
      while ((read = outSocket.getInputStream().read()) != -1) {
        System.out.print((char) read);
      }
    }
  }
}
