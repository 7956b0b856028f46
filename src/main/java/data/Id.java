/*
 * Identifies a node by a hex string, together with a port and the local host address. The random
 * constructor builds a 64-character string: 248 random bits in hex, left-padded to 62 digits,
 * behind a fixed two-character prefix. Hashing and equality use only the string, so two Ids with
 * different ports are equal. The class writes two text forms: "id,port" and "id@address:port"
 * ending in a newline.
 */
package data;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public class Id implements Serializable {
  private String myIDStr;
  private int port;
  private InetAddress myAddr;

  private static Random rng = new Random();
  
  /**
   * BigInteger(248, rng) is uniform in [0, 2^248), so it has at most 62 hex digits. The padding
   * makes every generated ID the same length.
   */
  public Id(int port) throws UnknownHostException {
    BigInteger tId = new BigInteger(248, rng);
    myIDStr = tId.toString(16);
    while (myIDStr.length() < 62)
      myIDStr = "0" + myIDStr;
    myIDStr = "80" + myIDStr;
    myAddr = InetAddress.getLocalHost();
    this.port = port;
  }

  /**
   * The given value is trimmed. The address is still this machine's, not one taken from the value.
   */
  public Id(String value, int port) throws UnknownHostException {
    myIDStr = value.trim();
    myAddr = InetAddress.getLocalHost();
    this.port = port;
  }
  
  public int hashCode() {
    return myIDStr.hashCode();
  }
  
  public boolean equals(Object rhs) {
    Id rhsId = (Id)rhs;
    return myIDStr.equals(rhsId.myIDStr);
  }
  
  public String toString() {
    return myIDStr;
  }

  public String toNetworkString() {
    return myIDStr + "," + port;
  }

  /**
   * The address part is the numeric form from getHostAddress, not a host name.
   */
  public byte[] getWireString() {
    StringBuilder fullStr = new StringBuilder();
    fullStr.append(myIDStr);
    fullStr.append("@");
    fullStr.append(myAddr.getHostAddress());
    fullStr.append(":");
    fullStr.append(Integer.toString(port));
    fullStr.append("\n");
    return fullStr.toString().getBytes();
  }

  public int getPort() {
    return port;
  }

  /**
   * Prints a generated ID and its length, which is always 64.
   */
  public static void main(String[] args) throws Exception{
    Id self = new Id(15151);
    System.out.println(self.myIDStr);
    System.out.println(self.myIDStr.length());
  }

}
