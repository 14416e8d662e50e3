// Stand-in for the sending peer of Not Quite TCP, to try the receiver by hand; not part of the
// program. Run with the JDK's single-file launcher: java stubs/NQTCPSender.java 1:Hello 6:World
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Sends each argument seq:text as one segment, in the order given, to localhost port 12345, then
 * prints the ACKs that come back until none has come for about a second. No retransmission,
 * window or timers of its own.
 */
public class NQTCPSender
{
  static final int HEADER_LENGTH = 8;

  public static void main(String[] args) throws Exception
  {
    DatagramSocket socket = new DatagramSocket();
    InetAddress receiver = InetAddress.getLoopbackAddress();
    for (String arg : args)
    {
      String[] parts = arg.split(":", 2);
      byte[] data = parts[1].getBytes(StandardCharsets.US_ASCII);
      byte[] segment = new byte[HEADER_LENGTH + data.length];
      int seq = Integer.parseInt(parts[0]);
      segment[0] = (byte) (seq >> 8);
      segment[1] = (byte) (seq & 0xFF);
      segment[4] = (byte) (segment.length >> 8);
      segment[5] = (byte) (segment.length & 0xFF);
      System.arraycopy(data, 0, segment, HEADER_LENGTH, data.length);
      socket.send(new DatagramPacket(segment, segment.length, receiver, 12345));
      print("sent", segment, parts[1]);
    }
    socket.setSoTimeout(1000);
    byte[] buffer = new byte[256];
    while (true)
    {
      DatagramPacket ack = new DatagramPacket(buffer, buffer.length);
      try
      {
        socket.receive(ack);
      }
      catch (SocketTimeoutException e)
      {
        break;
      }
      print("ACK ", buffer, "");
    }
    socket.close();
  }

  static void print(String what, byte[] header, String data)
  {
    System.out.printf("%s seq %d ack %d length %d %s%n", what, field(header, 0), field(header, 2), field(header, 4), data);
  }

  /**
   * Reads a 16-bit big-endian field.
   */
  static int field(byte[] header, int start)
  {
    return ((header[start] & 0xFF) << 8) + (header[start + 1] & 0xFF);
  }
}
