/*
 * A network participant: its Id, friends, peers, the messages it has seen, and one connection and
 * outgoing worker for each remote host. offerIncConn checks bans and registers a new connection
 * under the host's address string. dcHost queues that same key, and the run thread later shuts the
 * connection down and interrupts its worker. offerMessage hands each new message once to every
 * outgoing worker. The connection maps and the seen set change only while holding this object's
 * lock.
 */
package data;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import network.ConnectionManager;
import network.NodeListener;
import network.OutgoingManager;

public class Node implements Serializable, Runnable {
  private Id myId;
  private List<Node> friends;
  private Set<Node> peers;
  private Set<Message> seenMessages;

  private Random rng;

  /**
   * Both maps use the remote InetAddress.toString() as the key, so there is at most one connection
   * per address.
   */
  private HashMap<String,OutgoingManager> outgoingWorkers;
  private HashMap<String,ConnectionManager> connections;

  /**
   * Host keys waiting for disconnection, drained by run.
   */
  private BlockingQueue<String> nodesToDC;

  private BanMap myBans;
  
  public Node(Id myId) {
    this.myId = myId;
    friends = new ArrayList<Node>(2);
    peers = new HashSet<Node>();
    seenMessages = new HashSet<Message>();
    outgoingWorkers = new HashMap<String,OutgoingManager>();
    connections = new HashMap<String,ConnectionManager>();
    nodesToDC = new LinkedBlockingQueue<String>();
    myBans = new BanMap();
    rng = new Random();
  }
  
  /**
   * Needs at least two friends, and only the first two are written.
   */
  public String getFriendsSerializationString() {
    return myId.toString() + "," + friends.get(0).myId.toString() + "," + friends.get(1).myId.toString();
  }
  
  /**
   * The node's own ID followed by each peer ID, separated by commas. Peer order follows HashSet
   * iteration.
   */
  public String getPeerSerializationString() {
    StringBuilder tBuild = new StringBuilder();
    tBuild.append(myId);
    for (Node tNode : peers) {
      tBuild.append(",");
      tBuild.append(tNode.myId.toString());
    }
    return tBuild.toString();
  }

  /**
   * The listener gets this node and this Id's port. The thread is named after the port.
   */
  public void startPublicNode() throws IOException {
    NodeListener listen = new NodeListener(myId.getPort(), this);
    Thread listenThread = new Thread(listen);
    listenThread.setName(myId.getPort() + " - Listener");
    // Note: this is a daemon thread - will quit when program quits
    listenThread.setDaemon(true);
    listenThread.start();
  }

  /**
   * Returns null when the connection is accepted, otherwise the text to send back. Each accepted
   * connection still adds a minor penalty. Example: one accepted connection (1) followed by two
   * duplicate attempts (3, then 5) crosses the threshold, and the next offer is refused for 10
   * minutes.
   */
  public synchronized String offerIncConn(ConnectionManager incHost, OutgoingManager outManage) {
    // First, see if the user is already banned
    if (myBans.isBanned(incHost.getRemoteAddr())) {
      return "USER IS CURRENTLY BANNED FOR: " + myBans.minutesToUnban(incHost.getRemoteAddr()) + " MINUTES\n";
    }
    
    String hostName = incHost.getRemoteAddr().toString();
    if (!connections.containsKey(hostName)) {
      // This host does not have a connection yet, so this is fine
      connections.put(hostName, incHost);
      outgoingWorkers.put(hostName, outManage);
      myBans.assignMinor(incHost.getRemoteAddr());
      return null;
    }
    myBans.assignMajor(incHost.getRemoteAddr());
    return "ALREADY CONNECTED: MAJOR PENALTY, (Time to full penalty decay: " + myBans.minutesToDecay(incHost.getRemoteAddr()) + ")\n";
  }
  
  /**
   * Only queues the request, so it never blocks on this node's lock. The work happens in run.
   */
  public void dcHost(String idStr) {
    nodesToDC.add(idStr);
  }
  
  public void run() {
    try {
      while (true) {
        // take blocks until a key arrives. A key already removed is skipped, so repeated requests
        // for one host do no harm.
        String nodeToRemove = nodesToDC.take();
        synchronized(this) {
          if (connections.containsKey(nodeToRemove)) {
            connections.remove(nodeToRemove).shutdown();
            outgoingWorkers.remove(nodeToRemove).interrupt();
          }
        }
      }
    }
    catch (InterruptedException e) {
      // An interrupt ends the disconnect loop.
      e.printStackTrace();
    }
  }
 
  public Id getId() {
    return myId;
  }

  public int hashCode() {
    return myId.hashCode();
  }
  
  /**
   * Nodes are equal when their Ids are equal, which means when their ID strings match.
   */
  public boolean equals(Object rhs) {
    Node rhsNode = (Node)rhs;
    return rhsNode.myId.equals(myId);
  }
  
  /**
   * Adding an equal node twice throws.
   */
  public void addFriend(Node newFriend) {
    if (friends.contains(newFriend))
      throw new RuntimeException("already friends!");
    friends.add(newFriend);
  }
  
  /**
   * Peering is symmetric: each node is added to the other's set.
   */
  public void addPeer(Node incNode) {
    peers.add(incNode);
    incNode.peers.add(this);
  }

  /**
   * Shuffles a copy, so peers itself is left as it was, then returns the wire strings of the first
   * eight. With fewer than eight peers, get throws IndexOutOfBoundsException.
   */
  public List<byte[]> getPeersBytes() {
    List<Node> peerList = new ArrayList<Node>(peers.size());
    peerList.addAll(peers);
    Collections.shuffle(peerList);
    List<byte[]> retList = new ArrayList<byte[]>(8);
    for (int counter = 0; counter < 8; counter++) {
      retList.add(peerList.get(counter).getId().getWireString());
    }
    return retList;
  }
  
  public boolean hasConnection(Node possConn) {
    return peers.contains(possConn);
  }
  
  public Set<Node> getPeers() {
    return peers;
  }
  
  /**
   * With no friends, nextInt(0) throws IllegalArgumentException.
   */
  public Node getRandomFriend() {
    return friends.get(rng.nextInt(friends.size()));
  }
  
  /**
   * Set.add returns false for an id already seen, so each message is forwarded at most once, and
   * only to the workers registered at that moment.
   */
  public synchronized boolean offerMessage(Message incMsg) {
    if (seenMessages.add(incMsg)) {
      for (OutgoingManager tManager : outgoingWorkers.values()) {
        tManager.enqueMessage(incMsg);
      }
      return true;
    }
    return false;
  }
  
  /**
   * Counts distinct message ids, since equality is by id.
   */
  public int getMessageCount() {
    return seenMessages.size();
  }
}
