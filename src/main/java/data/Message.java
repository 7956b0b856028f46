/*
 * Models two kinds of protocol message, offers and acks, each with a random hex id. An offer id is
 * 248 random bits padded to 62 hex digits behind a two-character prefix chosen by isPublic, giving
 * 64 characters. An ack id is 512 bits padded to 128 digits with no prefix. Equality and hashing
 * use only the id, which lets a set of messages drop repeats. getWireBytes writes the kind and the
 * id as two lines, and getDataBytes writes a DATA line followed by the text.
 */
package data;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Random;

public class Message implements Serializable {
  private boolean isAck;
  private String messageId;
  private String messageText = null;

  /**
   * A single generator, shared by every instance, supplies all ids and text.
   */
  public static Random rng = new Random();
  
  /**
   * isPublic only affects offers. For acks it is ignored.
   */
  public Message(boolean isAck, boolean isPublic) {
    this.isAck = isAck;
    BigInteger idBytes;
    if (this.isAck) {
      idBytes = new BigInteger(512, rng);
    }
    else {
      idBytes = new BigInteger(248, rng);
    }
    messageId = idBytes.toString(16);
    if (this.isAck) {
      while (messageId.length() < 128) {
        messageId = "0" + messageId;
      }
    }
    else {
      while (messageId.length() < 62) {
        messageId = "0" + messageId;
      }
    }
    if (!this.isAck) {
      if (isPublic) 
        messageId = "f0" + messageId;
      else
        messageId = "00" + messageId;
    }
    if (!this.isAck) {
      // Only offers carry text, up to 1024 unpadded hex characters. For an ack, messageText stays
      // null, and getDataBytes writes the word null.
      BigInteger messageBytes = new BigInteger(4096, rng);
      messageText = messageBytes.toString(16);
    }
  }
  
  public int hashCode() {
    return messageId.hashCode();
  }
  
  /**
   * Two messages with the same id are equal even when their texts differ.
   */
  public boolean equals(Object rhs) {
    Message rhsObj = (Message)rhs;
    return messageId.equals(rhsObj.messageId);
  }
  
  public byte[] getWireBytes() {
    StringBuilder outBuild = new StringBuilder();
    if (isAck) {
      outBuild.append("ACK\n");
    }
    else {
      outBuild.append("OFFER\n");
    }
    outBuild.append(messageId);
    outBuild.append("\n");
    return outBuild.toString().getBytes();
  }
  
  public byte[] getDataBytes() {
    StringBuilder outBuild = new StringBuilder();
    outBuild.append("DATA\n");
    outBuild.append(messageText);
    outBuild.append("\n");
    return outBuild.toString().getBytes();
  }

  /**
   * Prints one offer's id, id length and text length, then one ack's id and id length. The ids are
   * 64 and 128 characters.
   */
  public static void main(String[] args) {
    Message outMsg = new Message(false, true);
    Message outAck = new Message(true, false);
    System.out.println(outMsg.messageId + " " + outMsg.messageId.length() + " " + outMsg.messageText.length());
    System.out.println(outAck.messageId + " " + outAck.messageId.length());
  }
}
