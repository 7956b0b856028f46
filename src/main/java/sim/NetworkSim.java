/*
 * Builds a simulated network of public and private nodes, either generating ids, friends and peer
 * links at random and saving them to four CSV files, or rebuilding them from those files when
 * ids.csv already exists. It then starts every public node along with a cleanup thread. run
 * repeats rounds forever: a batch of nodes each originate a message that spreads one hop per
 * 10-second step, then random friends of those nodes originate acks that spread the same way, then
 * it sleeps until the round has lasted at least five minutes.
 */
package sim;

import data.Id;
import data.Message;
import data.Node;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class NetworkSim {

    private HashMap<Id, Node> pubNodeMap;
    private HashMap<Id, Node> privNodeMap;

    /**
     * Number of public and of private nodes picked each round; run needs at least this many of
     * each.
     */
    private final static int BATCH_SIZE = 16;
    /**
     * On reload, private node number i gets port START_PORT + pubNodes + i.
     */
    private final static int START_PORT = 16000;
    private final static File ID_FILE = new File("ids.csv");
    private final static File FRIENDS_FILE = new File("friends.csv");
    private final static File CONNS_FILE = new File("conns.csv");
    private final static File BOOTSTRAP_FILE = new File("bootstrap.csv");

    public NetworkSim(int pubNodes, int privNodes) throws Exception {


        HashSet<Id> usedIds = new HashSet<>();
        // Only the presence of ids.csv decides between generating and reloading; the reload path
        // also opens friends.csv and conns.csv.
        if (!ID_FILE.exists()) {

            // generate the node ids for the public and private nodes
            HashSet<Integer> usedPorts = new HashSet<>();
            // usedIds and usedPorts are shared by both calls, so no Id or port repeats across
            // public and private nodes; ports come from 10000 to 10999, so more than 1000 nodes in
            // total would make the port loop spin forever.
            pubNodeMap = generateNodeMap(pubNodes, START_PORT, usedIds, usedPorts, true);

            privNodeMap = generateNodeMap(privNodes, START_PORT + pubNodes, usedIds, usedPorts, false);

            // build up our friends
            buildFriends(pubNodeMap);
            buildFriends(privNodeMap);

            // create a shuffle node list for the public peers
            List<Node> pubNodeList = new ArrayList<>(pubNodes);
            pubNodeList.addAll(pubNodeMap.values());

            // build a directly random graph for the public peers
            for (Node tNode : pubNodeMap.values()) {
                Collections.shuffle(pubNodeList);
                int addedPeers = 0;
                for (Node possPeer : pubNodeList) {
                    // A candidate already linked by hasConnection is skipped without counting, so
                    // each node keeps trying until it has added 8 new links; with fewer than 9
                    // public nodes it adds fewer.
                    if (!tNode.equals(possPeer)) {
                        if (!tNode.hasConnection(possPeer)) {
                            tNode.addPeer(possPeer);
                            addedPeers++;
                        }
                        if (addedPeers == 8)
                            break;
                    }
                }
            }

            // create a unique shuffle of public peers for each private node
            Set<String> shuffles = new HashSet<>();
            // Each private node draws 8 public peers, redrawing whenever the sorted id string of
            // that set was used before, so no two private nodes get the same peer set; this needs
            // at least 8 public nodes and enough distinct sets for every private node.
            for (Node tNode : privNodeMap.values()) {
                HashSet<Node> peers = new HashSet<>();
                boolean done = false;
                while (!done) {
                    peers.clear();
                    Collections.shuffle(pubNodeList);
                    for (int counter = 0; counter < 8; counter++) {
                        peers.add(pubNodeList.get(counter));
                    }
                    String shufStr = buildShuffleString(peers);
                    done = shuffles.add(shufStr);
                }

                for (Node tPeer : peers) {
                    tNode.addPeer(tPeer);
                }
            }


            BufferedWriter nodeBuff = new BufferedWriter(new FileWriter(ID_FILE));
            BufferedWriter friendBuff = new BufferedWriter(new FileWriter(FRIENDS_FILE));
            BufferedWriter connBuff = new BufferedWriter(new FileWriter(CONNS_FILE));
            OutputStream bootStream = new FileOutputStream(BOOTSTRAP_FILE);
            // Public ids are written with toNetworkString and read back as id and port, while
            // private ids are written with toString alone and get their ports recomputed on
            // reload.
            for (Node tNode : pubNodeMap.values()) {
                nodeBuff.write(tNode.getId().toNetworkString() + "\n");
                friendBuff.write(tNode.getFriendsSerializationString() + "\n");
                connBuff.write(tNode.getPeerSerializationString() + "\n");
                // Wire strings of the public ids are written one after another with no separator
                // added here.
                bootStream.write(tNode.getId().getWireString());
            }
            bootStream.close();
            for (Node tNode : privNodeMap.values()) {
                nodeBuff.write(tNode.getId().toString() + "\n");
                friendBuff.write(tNode.getFriendsSerializationString() + "\n");
                connBuff.write(tNode.getPeerSerializationString() + "\n");
            }
            nodeBuff.close();
            friendBuff.close();
            connBuff.close();
        }
        else {
            System.out.println("building from serial file");
            pubNodeMap = new HashMap<>();
            privNodeMap = new HashMap<>();
            BufferedReader idReader = new BufferedReader(new FileReader(ID_FILE));
            // Reload reads exactly pubNodes lines as public and then privNodes lines as private,
            // so the counts must match the ones used when the file was written, with public lines
            // first.
            for (int counter = 0; counter < pubNodes; counter++) {
                String[] tokens = idReader.readLine().split(",");
                Node tNode = new Node(new Id(tokens[0], Integer.parseInt(tokens[1])));
                pubNodeMap.put(tNode.getId(), tNode);
            }
            for (int counter = 0; counter < privNodes; counter++) {
                Node tNode = new Node(new Id(idReader.readLine(), START_PORT + pubNodes + counter));
                privNodeMap.put(tNode.getId(), tNode);
            }
            idReader.close();

            BufferedReader friendReader = new BufferedReader(new FileReader(FRIENDS_FILE));
            while (friendReader.ready()) {
                // Each friends line is a node id followed by two friend ids, matching the two
                // friends buildFriends gives each node; the ids are rebuilt with port 0 to serve
                // as lookup keys.
                String[] friendTokens = friendReader.readLine().trim().split(",");
                Id node = new Id(friendTokens[0], 0);
                Id first = new Id(friendTokens[1], 0);
                Id second = new Id(friendTokens[2], 0);
                HashMap<Id, Node> currMap;
                // Friends come from the node's own map, since buildFriends only pairs public with
                // public and private with private.
                if (pubNodeMap.containsKey(node))
                    currMap = pubNodeMap;
                else
                    currMap = privNodeMap;
                currMap.get(node).addFriend(currMap.get(first));
                currMap.get(node).addFriend(currMap.get(second));
            }
            friendReader.close();

            BufferedReader connBuff = new BufferedReader(new FileReader(CONNS_FILE));
            while (connBuff.ready()) {
                String[] connTokens = connBuff.readLine().trim().split(",");
                Id start = new Id(connTokens[0], 0);
                Node startNode = pubNodeMap.get(start);
                if (startNode == null)
                    startNode = privNodeMap.get(start);
                // The first token is the node and the rest are its peers; a private node's peers
                // are public, so both maps are tried for each one.
                for (int counter = 1; counter < connTokens.length; counter++) {
                    Id opp = new Id(connTokens[counter], 0);
                    Node connNode = pubNodeMap.get(opp);
                    if (connNode == null)
                        connNode = privNodeMap.get(opp);
                    startNode.addPeer(connNode);
                }
            }
            connBuff.close();
        }
        // Only public nodes are started; private nodes exist only in memory and take part through
        // the propagation in run.
        startPubNodes();
    }

    private void startPubNodes() throws IOException {
        for (Node tNode : pubNodeMap.values()) {
            tNode.startPublicNode();
            // Node is Runnable; its run is started as a daemon thread so it does not keep the JVM
            // alive.
            Thread nodeCleanUpThread = new Thread(tNode);
            nodeCleanUpThread.setName("Cleanup thread for: " + tNode.getId().getPort());
            nodeCleanUpThread.setDaemon(true);
            nodeCleanUpThread.start();
        }
    }


    private String buildShuffleString(Set<Node> possConns) {
        List<String> idStrs = new ArrayList<>(possConns.size());
        for (Node tNode : possConns) {
            idStrs.add(tNode.getId().toString());
        }

        // Sorting makes the string independent of set iteration order: peers {c, a, b} always give
        // "a,b,c,".
        Collections.sort(idStrs);

        StringBuilder strBuild = new StringBuilder();
        for (String tId : idStrs) {
            strBuild.append(tId);
            strBuild.append(",");
        }
        return strBuild.toString();
    }

    private HashMap<Id, Node> generateNodeMap(int size, int portStart, HashSet<Id> usedIds, HashSet<Integer> usedPorts, boolean isPublic) throws IOException {
        HashMap<Id, Node> returnMap = new HashMap<>(size);
        Random rng = new Random();
        for (int counter = 0; counter < size; counter++) {
            int myPort = -1;
            while (myPort == -1) {
                // Draws a port in 10000 to 10999 and redraws until it is not already used.
                myPort = rng.nextInt(1000) + 10000;
                if (usedPorts.contains(myPort))
                    myPort = -1;
            }
            usedPorts.add(myPort);

            Id tId = new Id(myPort);
            // A new Id is created until usedIds accepts it, which keeps every Id distinct across
            // both maps.
            while (!usedIds.add(tId))
                tId = new Id(myPort);

            returnMap.put(tId, new Node(tId));
        }

        return returnMap;
    }

    /**
     * Gives each node two friends from a fresh shuffle of the same map, skipping the node itself;
     * only the chosen node gets addFriend, so a pair is not made mutual here, and a map with fewer
     * than three nodes yields fewer than two friends.
     */
    private void buildFriends(HashMap<Id, Node> idMap) {
        List<Node> nodeList = new ArrayList<>(idMap.size());
        nodeList.addAll(idMap.values());
        for (Node tNode : idMap.values()) {
            Collections.shuffle(nodeList);

            int friendCount = 0;
            for (Node possFriend : nodeList) {
                if (!possFriend.equals(tNode)) {
                    tNode.addFriend(possFriend);
                    friendCount++;
                    if (friendCount == 2)
                        break;
                }
            }
        }
    }

    /**
     * Each listed node originates one new message and is offered it first, so it already holds it;
     * the returned map seeds each message's frontier with its origin.
     */
    private HashMap<Message, Set<Node>> buildInitSendSet(List<Node> sendingList, boolean isAck, boolean isPub) {
        HashMap<Message, Set<Node>> stuffToDo = new HashMap<>();
        for (Node tNode : sendingList) {
            Message pubMessage = new Message(isAck, isPub);
            Set<Node> tSet = new HashSet<>();
            tSet.add(tNode);
            stuffToDo.put(pubMessage, tSet);
            tNode.offerMessage(pubMessage);
        }
        return stuffToDo;
    }

    /**
     * Spreads messages breadth first: each pass offers every message from its frontier nodes to
     * their peers and keeps as the next frontier the peers whose offerMessage returns true. A
     * message drops out once its frontier is empty, and the loop ends when none remain; the
     * 10-second sleep also runs after the last, empty pass.
     */
    private void executePropagation(HashMap<Message, Set<Node>> stuffToDo) {
        while (stuffToDo.size() > 0) {
            HashMap<Message, Set<Node>> newStuffToDo = new HashMap<>();

            // foreach message we deal with all it's nodes
            for (Message tMessage : stuffToDo.keySet()) {
                Set<Node> newNodesToWork = new HashSet<>();
                for (Node tNode : stuffToDo.get(tMessage)) {
                    for (Node tPeer : tNode.getPeers()) {
                        if (tPeer.offerMessage(tMessage)) {
                            newNodesToWork.add(tPeer);
                        }
                    }
                }
                if (newNodesToWork.size() > 0) {
                    newStuffToDo.put(tMessage, newNodesToWork);
                }
            }

            stuffToDo = newStuffToDo;

            // wait a bit before working on more messages
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {

        List<Node> pubList = new ArrayList<>();
        List<Node> privList = new ArrayList<>();
        pubList.addAll(pubNodeMap.values());
        privList.addAll(privNodeMap.values());

        while (true) {
            long currTime = System.currentTimeMillis();
            // prepare all our lists and maps

            System.out.println("Starting round");

            // shuffle the lists to select a different batch of nodes
            Collections.shuffle(pubList);
            Collections.shuffle(privList);

            List<Node> pubRoundList = new ArrayList<>();
            List<Node> pubAckList = new ArrayList<>();
            List<Node> privRoundList = new ArrayList<>();
            List<Node> privAckList = new ArrayList<>();
            for (int counter = 0; counter < BATCH_SIZE; counter++) {
                pubRoundList.add(pubList.get(counter));
                // Ack originators are random friends of this round's senders; one friend may be
                // chosen more than once.
                pubAckList.add(pubList.get(counter).getRandomFriend());
                privRoundList.add(privList.get(counter));
                privAckList.add(privList.get(counter).getRandomFriend());
            }

            HashMap<Message, Set<Node>> stuffToDo = new HashMap<>();
            // Public and private messages share one map and propagate together in the same passes.
            stuffToDo.putAll(buildInitSendSet(pubRoundList, false, true));
            stuffToDo.putAll(buildInitSendSet(privRoundList, false, false));

            // Wait a bit before propagating
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Message propagation
            executePropagation(stuffToDo);


            System.out.println("Message prop done");


            // Wait a bit before creating the acks
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            System.out.println("Starting ack prop");

            stuffToDo.clear();
            stuffToDo.putAll(buildInitSendSet(pubAckList, true, true));
            stuffToDo.putAll(buildInitSendSet(privAckList, true, false));

            // Wait a bit before propagating
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Ack propagation
            executePropagation(stuffToDo);

            System.out.println("Ack prop done");

            // wait out the rest of the 5 minute round, but at least 2 minutes
            long roundTime = System.currentTimeMillis() - currTime;
            System.out.println("Round time: " + roundTime);
            // Example: a 200000 ms round gives 100000, below the floor, so it sleeps 120000; a
            // 150000 ms round sleeps 150000. Every round already spends at least 50 seconds in
            // fixed sleeps, plus 10 seconds per propagation pass.
            long sleepTime = 300000 - roundTime;
            if (sleepTime < 120000) {
                sleepTime = 120000;
                System.out.println("Too small sleep, using 2 minutes.");
            }
            else {
                System.out.println("Sleeping for: " + sleepTime / 1000);
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    public static void main(String[] args) throws Exception {
        // 120 public and 120 private nodes; with the 120 ports FullTest connects to, that client
        // matches this public count.
        NetworkSim self = new NetworkSim(120, 120);
        self.run();
    }
}
