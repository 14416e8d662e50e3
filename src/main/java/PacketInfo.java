/*
 * Wraps one received or outgoing datagram with a display status and an id, and decodes its NQTCP
 * header on demand. Three big-endian 16-bit fields hold the sequence number, the ACK number and
 * the total packet length, and the bytes after the fixed 8-byte header carry the text payload.
 * Every getter reads the packet's backing array afresh, so later changes to that array show up in
 * the decoded values.
 */
import java.net.DatagramPacket;
import java.net.InetAddress;

public class PacketInfo
{
  public static final String LOST = "Lost";
  public static final String RCVD = "Recieved";
  public static final String SENT = "Sent";
  public static final String RESENT = "Resent";
  public static final String ORDER = "Out of Order";
  public static final String DUPLICATE = "Duplicate";
  public static final String FAILED = "Failed";
  public static final String DELAYED = "Delayed";

  public static final int HEADER_LENGTH = 8;

  /**
   * Shared by all instances, so ids count up from 0 in creation order across every packet logged.
   */
  private static int NEXT_ID = 0;

  private DatagramPacket packet;
  private String status;
  private int id;

  public PacketInfo(DatagramPacket packet, String status)
  {
    this.packet = packet;
    this.status = status;
    this.id = NEXT_ID++;
  }

  /**
   * Combines two bytes high byte first. Masking with 0xFF stops sign extension, so bytes 0x01,
   * 0x82 give 256 + 130 = 386 rather than a negative value.
   */
  private int getShortValue(int start)
  {
    byte[] data = this.packet.getData();
    int result = (data[start] & 0xFF) << 8;
    result += (data[start + 1] & 0xFF);
    return result;
  }
  
  public int getID()
  {
    return this.id;
  }

  public int getSequenceNumber()
  {
    return this.getShortValue(0);
  }

  public int getACKNumber()
  {
    return this.getShortValue(2);
  }

  public int getPacketLength()
  {
    return this.getShortValue(4);
  }

  /**
   * The length field counts the header too, so a header-only ACK whose length is 8 yields 0 data
   * bytes.
   */
  public int getDataLength()
  {
    return getPacketLength() - HEADER_LENGTH;
  }

  /**
   * Decodes with the platform default charset. A length field below 8, or one reaching past the
   * buffer, makes the String constructor throw, and the placeholder text is returned instead.
   */
  public String getStringData()
  {
    try
    {
      return new String(this.packet.getData(), HEADER_LENGTH, getDataLength());
    }
    catch (Exception e)
    {
      System.err.printf("Exception in getStringData: %s\n", e.getMessage());
      System.err.printf("\tgetting data from index %d to index %d\n", HEADER_LENGTH, this.getDataLength());
      return "**ERROR**";
    }
  }

  public InetAddress getAddress()
  {
    return this.packet.getAddress();
  }

  public int getPort()
  {
    return this.packet.getPort();
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public DatagramPacket getPacket()
  {
    return packet;
  }

  public void printPacket()
  {
    System.out.printf("Sequence Number:\t%d\n", this.getSequenceNumber());
    System.out.printf("ACK Number:\t%d\n", this.getACKNumber());
    System.out.printf("Packet Length:\t%d\n", this.getPacketLength());
    System.out.printf("Data:\t%s\n", this.getStringData());
    System.out.printf("Host:\t%s\n", this.getAddress());
    System.out.printf("Port:\t%s\n", this.getPort());
    System.out.printf("Status:\t%s\n", this.getStatus());
  }

  public static void main(String[] args)
  {
    byte[] data = new byte[] { 0x02, 0x08, 0x00, (byte) 0x82, 0x00, 0x0E, 0x00, 0x00, 0x00, 0x48, 0x00, 0x69, 0x00, 0x0A };
    DatagramPacket pkt = new DatagramPacket(data, data.length);
    PacketInfo pktInfo = new PacketInfo(pkt, PacketInfo.LOST);
    pktInfo.printPacket();
  }
}
