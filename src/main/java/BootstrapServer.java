/*
 * Serves fixed target lists to clients on port 2002. The constructor loads node IDs and hints from
 * two CSV files and binds the socket. The run loop then handles one client at a time: it reads a
 * name, seeds a random generator from that name, and replies with five public IDs, five private
 * IDs and three hints. Because the seed depends only on the name, the same name always gets the
 * same lists as long as the files don't change. Each pick draws with replacement, so one reply can
 * repeat an entry.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BootstrapServer implements Runnable {
  private List<String> pubNodeIds;
  private List<String> privNodeIds;
  private List<String> bootstrapList;

  private ServerSocket servSock;

  /**
   * ids.csv must hold at least twice pubNodeCount lines: the first pubNodeCount are public IDs and
   * the next pubNodeCount are private IDs. Each line is trimmed before it is stored.
   */
  public BootstrapServer(int pubNodeCount) throws IOException {
    pubNodeIds = new ArrayList<String>(pubNodeCount);
    privNodeIds = new ArrayList<String>(pubNodeCount);
    bootstrapList = new ArrayList<String>(pubNodeCount);
    BufferedReader nodeBuffer = new BufferedReader(new FileReader("ids.csv"));
    int counter;
    for (counter = 0; counter < pubNodeCount; counter++) {
      pubNodeIds.add(nodeBuffer.readLine().trim());
    }
    for (counter = 0; counter < pubNodeCount; counter++) {
      privNodeIds.add(nodeBuffer.readLine().trim());
    }
    nodeBuffer.close();
    BufferedReader bootBuffer = new BufferedReader(new FileReader("bootstrap.csv"));
    while (bootBuffer.ready()) {
      bootstrapList.add(bootBuffer.readLine().trim());
    }
    bootBuffer.close();
    // Binding here means a port already in use fails the constructor before run is ever called.
    servSock = new ServerSocket(2002);
  }

  public void run() {
    try {
      while (true) {
        // Connections are handled one after another, so a slow client delays every later one. An
        // IOException from accept escapes to the outer catch and ends the server.
        Socket incSocket = servSock.accept();
        try {
          // A client that never sends a newline holds the loop for at most 10 seconds. After that,
          // read throws a SocketTimeoutException, which the inner catch handles as an IOException.
          incSocket.setSoTimeout(10*1000);
          String userName = "";
          int read;
          // The name is every byte up to the first newline or end of stream, without the newline.
          // A trailing carriage return would stay part of the name and change the seed.
          while ((read = incSocket.getInputStream().read()) != -1) {
            char readChr = (char)read;
            if (readChr == '\n')
              break;
            userName += readChr;
          }
          System.out.println("Running for: " + userName);
          int counter;
          // A fresh Random per client, seeded with String.hashCode, is what makes the selections
          // repeat for equal names.
          Random rng = new Random(userName.hashCode());
          StringBuilder responseStr = new StringBuilder();
          responseStr.append("Public node targets (part 3)\n");
          for (counter = 0; counter < 5; counter++) {
            responseStr.append(pubNodeIds.get(rng.nextInt(pubNodeIds.size())));
            responseStr.append("\n");
          }
          responseStr.append("Private node targets (part 4)\n");
          for (counter = 0; counter < 5; counter++) {
            responseStr.append(privNodeIds.get(rng.nextInt(privNodeIds.size())));
            responseStr.append("\n");
          }
          responseStr.append("Bootstrap hints\n");
          for (counter = 0; counter < 3; counter++) {
            responseStr.append(bootstrapList.get(rng.nextInt(bootstrapList.size())));
            responseStr.append("\n");
          }
          incSocket.getOutputStream().write(responseStr.toString().getBytes());
          incSocket.getOutputStream().flush();
        }
        catch (IOException e) {
          System.err.print("Error during connection " + e.getMessage());
        }
        // The socket is closed whether the reply succeeded or failed.
        try {
          incSocket.close();
        }
        catch (IOException e) {
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void main(String[] args) throws Exception {
    // With 120, the constructor reads 240 ID lines: 120 public, then 120 private.
    BootstrapServer self = new BootstrapServer(120);
    self.run();
  }
}
