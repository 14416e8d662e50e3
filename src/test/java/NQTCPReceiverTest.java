import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives one shared receiver with real datagrams from a loopback socket: port 12345 can be bound
 * once per JVM, and the receiver keeps its next expected byte from test to test. Each test starts
 * at next and leaves no ACK held and no segment buffered.
 */
public class NQTCPReceiverTest
{
  static final int DELAY = NQTCPReceiver.DELAY;
  /**
   * An ACK that comes within this many ms was sent at once, not held.
   */
  static final int AT_ONCE = DELAY / 2;

  static NQTCPReceiver receiver;
  static DatagramSocket client;
  static int next = 1;

  @BeforeClass
  public static void start() throws IOException
  {
    receiver = new NQTCPReceiver("1");
    client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
  }

  @After
  public void lossOff()
  {
    receiver.cbLoss.setSelected(false);
    receiver.cbAck.setSelected(false);
    receiver.probText.setText("1");
  }

  static void send(int seq, String data) throws IOException
  {
    byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
    byte[] segment = new byte[PacketInfo.HEADER_LENGTH + bytes.length];
    segment[0] = (byte) (seq >> 8);
    segment[1] = (byte) seq;
    segment[4] = (byte) (segment.length >> 8);
    segment[5] = (byte) segment.length;
    System.arraycopy(bytes, 0, segment, PacketInfo.HEADER_LENGTH, bytes.length);
    client.send(new DatagramPacket(segment, segment.length, InetAddress.getLoopbackAddress(), NQTCPReceiver.PORT));
  }

  /**
   * The ACK number of the next ACK that comes within timeoutMs, or -1 when none does.
   */
  static int receiveAck(int timeoutMs) throws IOException
  {
    DatagramPacket ack = new DatagramPacket(new byte[NQTCPReceiver.MAX_BUFFER], NQTCPReceiver.MAX_BUFFER);
    client.setSoTimeout(timeoutMs);
    try
    {
      client.receive(ack);
    }
    catch (SocketTimeoutException e)
    {
      return -1;
    }
    return new PacketInfo(ack, PacketInfo.RCVD).getACKNumber();
  }

  /**
   * The table row at index row, waiting up to two seconds for it to be added.
   */
  static PacketInfo row(int row) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 2000;
    while (receiver.packets.getRowCount() <= row && System.currentTimeMillis() < end)
    {
      Thread.sleep(10);
    }
    return receiver.packets.getPacketByIndex(row);
  }

  /**
   * Sends the next in-order segment and checks that its data is shown and its ACK held about
   * DELAY ms: a Delayed row, then a Sent row.
   */
  static void sendHeld(String data) throws Exception
  {
    int rows = receiver.packets.getRowCount();
    long start = System.nanoTime();
    send(next, data);
    next += data.length();
    assertEquals(next, receiveAck(4 * DELAY));
    long ms = (System.nanoTime() - start) / 1000000;
    assertTrue("ACK came after " + ms + " ms", ms >= DELAY - 50);
    assertTrue(receiver.text.getText().endsWith(data));
    assertEquals(PacketInfo.DELAYED, row(rows + 1).getStatus());
    assertEquals(PacketInfo.SENT, row(rows + 2).getStatus());
    assertEquals(next, row(rows + 2).getACKNumber());
  }

  @Test
  public void inOrderSegmentHoldsItsAckAgainAfterTheTimerSentTheLast() throws Exception
  {
    sendHeld("Hello");
    sendHeld("World");
  }

  @Test
  public void secondInOrderSegmentGetsOneCumulativeAckAtOnce() throws Exception
  {
    send(next, "ABCDE");
    send(next + 5, "FGHIJ");
    next += 10;
    assertEquals(next, receiveAck(AT_ONCE));
    assertEquals(-1, receiveAck(DELAY + 200));
    assertTrue(receiver.text.getText().endsWith("ABCDEFGHIJ"));
  }

  @Test
  public void outOfOrderSegmentsWaitUntilTheGapFills() throws Exception
  {
    // ZZZZZ's held ACK is covered by the ACKs sent at once below, so it is never sent.
    int rows = receiver.packets.getRowCount() + 2;
    send(next, "ZZZZZ");
    next += 5;
    send(next + 10, "CCCCC");
    assertEquals(next, receiveAck(AT_ONCE));
    send(next + 5, "BBBBB");
    assertEquals(next, receiveAck(AT_ONCE));
    assertEquals(PacketInfo.ORDER, row(rows).getStatus());
    assertEquals(PacketInfo.ORDER, row(rows + 2).getStatus());
    send(next, "AAAAA");
    next += 15;
    assertEquals(next, receiveAck(AT_ONCE));
    assertEquals(-1, receiveAck(DELAY + 200));
    assertTrue(receiver.text.getText().endsWith("ZZZZZAAAAABBBBBCCCCC"));
  }

  @Test
  public void duplicateSegmentGetsTheCurrentAckAgain() throws Exception
  {
    int rows = receiver.packets.getRowCount();
    String text = receiver.text.getText();
    // Every byte below next has been taken already.
    send(next - 1, "X");
    assertEquals(next, receiveAck(AT_ONCE));
    assertEquals(PacketInfo.DUPLICATE, row(rows).getStatus());
    assertEquals(text, receiver.text.getText());
  }

  @Test
  public void packetLossDropsSegmentsUnlessTheProbabilityIsNoNumber() throws Exception
  {
    receiver.cbLoss.setSelected(true);
    int rows = receiver.packets.getRowCount();
    String text = receiver.text.getText();
    send(next, "Lost!");
    assertEquals(-1, receiveAck(DELAY + 200));
    assertEquals(PacketInfo.LOST, row(rows).getStatus());
    assertEquals(text, receiver.text.getText());

    receiver.probText.setText("none");
    sendHeld("Kept");
  }

  @Test
  public void ackLossDropsTheAck() throws Exception
  {
    receiver.cbAck.setSelected(true);
    int rows = receiver.packets.getRowCount();
    send(next, "Acked");
    next += 5;
    assertEquals(-1, receiveAck(DELAY + 200));
    assertEquals(PacketInfo.LOST, row(rows + 2).getStatus());
    assertEquals(next, row(rows + 2).getACKNumber());
    assertTrue(receiver.text.getText().endsWith("Acked"));
  }
}
