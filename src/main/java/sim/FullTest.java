/*
 * Test client that connects to the 120 loopback ports 15000 to 15119 and starts one FullTestWorker
 * thread per socket. Workers report each offered message id with the port it came from; sawMessage
 * counts a port only within WINDOW of the id's first sighting. report prints, per id, whether the
 * count matched its goal. Both methods are synchronized because all worker threads share the two
 * maps.
 */
package sim;

import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;

public class FullTest {

    private HashMap<String, HashSet<Integer>> offerMap;
    private HashMap<String, Long> firstTimeMap;
    /**
     * Milliseconds after an id's first sighting during which further ports still count.
     */
    private final static long WINDOW = 500;

    public FullTest() {
        offerMap = new HashMap<>();
        firstTimeMap = new HashMap<>();
    }

    public synchronized void sawMessage(String msgId, int myPort) {
        long currTime = System.currentTimeMillis();
        if (!offerMap.containsKey(msgId)) {
            offerMap.put(msgId, new HashSet<>());
            firstTimeMap.put(msgId, currTime);
            System.out.println("Cur size" + offerMap.size());
        }
        // Example: first seen at 1000 ms, a port seen at 1499 is counted and one at 1500 is not.
        if (currTime - firstTimeMap.get(msgId) < WINDOW) {
            offerMap.get(msgId).add(myPort);
        }

    }

    public synchronized void report() {
        for (String tId : offerMap.keySet()) {
            int goal;
            // Ids starting with 'f' should reach exactly 1 port; all others should reach exactly
            // 8.
            if (tId.charAt(0) == 'f')
                goal = 1;
            else
                goal = 8;
            boolean worked = offerMap.get(tId).size() == goal;
            System.out.println("" + worked + " : " + offerMap.get(tId).size() + " : " + tId);
        }
    }

    public static void main(String[] args) throws  Exception {
        FullTest self = new FullTest();
        for (int counter = 0; counter < 120; counter++) {
            Socket tSock = new Socket(InetAddress.getLoopbackAddress(), 15000 + counter);
            System.out.println("Connected on: " + tSock.getPort());
            FullTestWorker tWorker = new FullTestWorker(self, tSock);
            Thread tThread = new Thread(tWorker);
            tThread.start();
        }
        while (true) {
            // Every byte read from standard input triggers a report. The end of input stops them.
            if (System.in.read() == -1)
                return;
            self.report();
        }
    }
}
