import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultCaret;

/**
 * NotQuiteTCPReceiver is a simulator for a simple "Not Quite TCP" protocol
 * between a sender and receiver. It can be called from the command line or
 * constructed locally by using the default constructor.
 * <p>
 * The receiver can simulate dropping received packets and outgoing ACKs.
 */
public class NQTCPReceiver extends JPanel implements Runnable
{
  /**
   * Fixed UDP port the receiver binds to; a sender must send its segments here.
   */
  public static final int PORT = 12345;
  /**
   * Receive buffer size in bytes, header included; a longer datagram is truncated to this many
   * bytes.
   */
  public static final int MAX_BUFFER = 256;
  /**
   * Delay in milliseconds before a held-back ACK is sent.
   */
  public static final int DELAY = 500;
  
  JTextField probText;
  JTextArea text;
  JTable table;
  JCheckBox cbLoss;
  JCheckBox cbAck;

  PacketInfoTableModel packets = new PacketInfoTableModel();
  DatagramSocket socket;
  Thread t;
  Timer timer;
  DatagramPacket delayedAck;
  
  public NQTCPReceiver()
  {
    this("0.5");
  }

  public NQTCPReceiver(String prob)
  {
    this.setLayout(new BorderLayout());

    JPanel topPanel = new JPanel(new FlowLayout());
    topPanel.add(new JLabel("Prob of Loss [0..1]:"));
    this.probText = new JTextField(10);
    this.probText.setText(prob);

    topPanel.add(this.probText);
    topPanel.add(this.cbLoss = new JCheckBox("Packet Loss"));
    topPanel.add(this.cbAck = new JCheckBox("ACK Loss"));
    this.add("North", topPanel);

    this.table = new JTable(this.packets);
    this.table.setAutoCreateRowSorter(true);
    DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();
    leftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
    this.table.setDefaultRenderer(Integer.class, leftRenderer);
    
    this.add("Center", new JScrollPane(this.table));
    this.text = new JTextArea(10, 80);
    // The text area is appended to from the receiver thread, so the caret must follow every update
    // to keep the newest text in view.
    DefaultCaret caret = (DefaultCaret) text.getCaret();
    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    this.text.setEditable(false);
    this.add("South", new JScrollPane(this.text));

    this.timer = new Timer(DELAY, new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        NQTCPReceiver.this.timeout();
      }
    });
    // One-shot timer: each delayed ACK gets a single timeout.
    this.timer.setRepeats(false);
    
    try
    {
      this.socket = new DatagramSocket(PORT);
    }
    catch (SocketException e)
    {
      System.err.println("Unable to open socket! You should exit.");
      e.printStackTrace();
      this.socket = null;
      // No receiver thread without a socket: it would fail on its first receive.
      return;
    }
    this.t = new Thread(this);
    this.t.start();
  }

  /**
   * Loop to receive packets, simulate packet errors and send acknowledgements
   */
  @Override
  public void run()
  {
    // The receiver sends no data, so the sequence number in its ACKs stays 1.
    int seqNumber = 1;
    // Next byte expected from the sender. A segment at seq 1 carrying 5 data bytes moves it to 6.
    int ackNumber = 1;
    // keep track of packets that were delivered out of order until
    // we have received all the missing packets that precede them
    LinkedList<PacketInfo> earlyPackets = new LinkedList<PacketInfo>();

    while (true)
    {
      boolean delayAck = false;
      byte[] buffer = new byte[MAX_BUFFER];
      DatagramPacket rp = new DatagramPacket(buffer, buffer.length);
      try
      {
        this.socket.receive(rp);
        
        // Host and port are saved first because the packet's address is overwritten below for the
        // table.
        InetAddress host = rp.getAddress();
        int port = rp.getPort();
        
        double p = this.getProb();
        double d = rng.nextDouble();
        // A draw at or below the loss probability counts as a failure, so p = 0.5 drops about half
        // of the packets when loss is enabled.
        boolean success = d > p;

        // The table's host column then shows this receiver as the destination of incoming packets.
        rp.setAddress(socket.getLocalAddress());
        rp.setPort(socket.getLocalPort());
        PacketInfo info = this.packets.add(rp, PacketInfo.RCVD);
        
        // Simulate packet loss randomly if enabled
        if (!success && this.cbLoss.isSelected())
        {
          // drop packet
          info.setStatus(PacketInfo.LOST);
        }
        else
        {
          // check packet sequence numbers for normal receive, early arrival or
          // duplication
          int packetSeq = info.getSequenceNumber();
          int dataLength = info.getDataLength();
          
          // assume not sending an ACK
          byte[] ackData = null;
          
          // if we got a sequence number that was expected,
          if (packetSeq == ackNumber)
          {
            ackNumber += dataLength;
            this.text.append(info.getStringData());
            
            // see if any packets had been received early
            if (earlyPackets.size() != 0)
            {
              // we need to check if we got anything that brings us
              // up to date
              boolean found = true;
              // Rescan until a full pass finds nothing, since early segments can be stored in any
              // order. With early seq 11 then 6 and ackNumber 6, pass one removes 6 (ackNumber 11)
              // and pass two removes 11.
              while (found)
              {
                found = false;
                ListIterator<PacketInfo> it = earlyPackets.listIterator();
                while (it.hasNext())
                {
                  PacketInfo pi = it.next();
                  int seqNum = pi.getSequenceNumber();
                  if (seqNum == ackNumber)
                  {
                    // yes, we found something...now we need to check some more
                    found = true;
                    
                    // keep trucking
                    ackNumber += pi.getDataLength();
                    this.text.append(pi.getStringData());
                    it.remove();
                  }
                  else if (seqNum < ackNumber)
                  {
                    // A copy of a segment whose data has been taken already.
                    it.remove();
                  }
                }
              }
               
              // return ACK for new sequence
              ackData = makeByteArray(seqNumber, ackNumber, 0);
            }
            else synchronized (this)
            {
              // delay the ACK, or send it now if one was already pending
              // (locked, like timeout(), as the timer's thread also reads and clears delayedAck)
              if (this.delayedAck == null)
              {
                // The first in-order segment holds its ACK for DELAY ms, waiting for a second
                // segment.
                ackData = makeByteArray(seqNumber, ackNumber, 0);
                delayedAck = new DatagramPacket(ackData, ackData.length);
                delayedAck.setAddress(host);
                delayedAck.setPort(port);

                ackData = null;
                this.packets.add(delayedAck, PacketInfo.DELAYED);
                
                this.timer.start();
              }
              else
              {
                  // A second in-order segment arrives while an ACK is pending: the held ACK is
                  // dropped and a single cumulative ACK covering both is sent now.
                  this.delayedAck = null;
                  this.timer.stop();
                  ackData = makeByteArray(seqNumber, ackNumber, 0);
              }
            }
          }

          else if (packetSeq > ackNumber)
          {
            // this code path typically used for packets out of order.
            // save packet in queue and send ACK for current sequence
            info.setStatus(PacketInfo.ORDER);
            // The segment waits here until the gap before it is filled; ackNumber does not change.
            earlyPackets.add(info);
            ackData = makeByteArray(seqNumber, ackNumber, 0);
          }
          else
          {
            // this code path used for duplicated packets.
            // resend the last ACK sent
            info.setStatus(PacketInfo.DUPLICATE);
            // Repeats the current cumulative ACK so the sender learns what is still expected.
            ackData = makeByteArray(seqNumber, ackNumber, 0);
          }
          
          // If we have a packet to acknowledge, send it
          if (ackData != null)
          {
            this.sendAcknowledgement(ackData, host, port);
          }
        }
        // Table rows are added without events, so the whole table is refreshed once per received
        // datagram.
        this.packets.fireTableDataChanged();
        Thread.yield();
      }
      catch (IOException ioe)
      {
        System.err.println("IOException occurred while receiving!");
      }
    }
  }
  
  /**
   * Runs on the Swing event thread when the ACK delay runs out.
   */
  private synchronized void timeout()
  {
    if (this.delayedAck != null)
    {
      sendPacket(this.delayedAck);
      // Nothing is held now, so the next in-order segment holds its own ACK again.
      this.delayedAck = null;
      this.packets.fireTableDataChanged();
    }
  }
  
  /**
   * Sends an ACK now. It is cumulative, so it covers any held ACK, which is dropped.
   */
  private synchronized void sendAcknowledgement(byte[] ackData, InetAddress host, int port)
  {
    this.delayedAck = null;
    this.timer.stop();
    DatagramPacket packet = new DatagramPacket(ackData, ackData.length);
    packet.setAddress(host);
    packet.setPort(port);
    this.sendPacket(packet);
  }
  
  /**
   * Synchronized because both the receiver thread and the timer's event thread send ACKs. Each ACK
   * goes through its own loss check.
   */
  private synchronized void sendPacket(DatagramPacket packet)
  {
    // Simulate ACK loss
    double p = this.getProb();
    double d = rng.nextDouble();
    boolean success = d > p;
    PacketInfo info = null;

    // If in simulation and probability function fails, drop the ACK
    if (!success && this.cbAck.isSelected())
    {
      this.packets.add(packet, PacketInfo.LOST);
    }
    else
    {
      // Otherwise, actually send the packet
      info = this.packets.add(packet, PacketInfo.SENT);
      try
      {
        this.socket.send(packet);
      }
      catch (IOException ioe)
      {
        info.setStatus(PacketInfo.FAILED);
      }
    }
  }
  
  

  /**
   * Convenience method to get loss probabillity from text field
   * 
   * @return Loss probability. 0 returned if field does not contain a valid
   *         number
   */
  private double getProb()
  {
    double p = 0;
    try
    {
      // An empty or non-numeric field gives 0, meaning nothing is ever dropped.
      p = Double.parseDouble(this.probText.getText());
    }
    catch (NumberFormatException e)
    {
    }
    return p;
  }

  /**
   * Create a byte array with initial 8 byte NQTCP header.
   * 
   * @param seq Sequence number to encode
   * @param ack ACK number to encode
   * @param dataLength size of data string that follows header
   * @return array containing 8 byte header encoded, 
   * leaving space for optional data bytes
   */
  private static byte[] makeByteArray(int seq, int ack, int dataLength)
  {
    // Builds a 16-bit big-endian header: seq, ack, then total length, with bytes 6 and 7 left
    // zero. makeByteArray(1, 6, 0) gives 00 01 00 06 00 08 00 00. Values above 65535 lose their
    // high bits.
    int length = PacketInfo.HEADER_LENGTH + dataLength;
    byte[] result = new byte[length];
    result[0] = (byte) (seq >> 8);
    result[1] = (byte) (seq & 0xFF);
    result[2] = (byte) (ack >> 8);
    result[3] = (byte) (ack & 0xFF);
    result[4] = (byte) (length >> 8);
    result[5] = (byte) (length & 0xFF);
    return result;
  }
  
  private static void testMBA()
  {
    makeByteArray(130, 130, 130); 
  }
  
  static Random rng = new Random();

  public static void main(String[] args) throws IOException
  {
    String filename = null;
    // The optional second argument seeds the generator, so the same loss pattern can be replayed.
    if (args.length >= 2)
    {
      int n = Integer.parseInt(args[1]);
      rng = new Random(n);
    }

    JFrame f = new JFrame("Not Quite TCP Packet Receiver!");
    NQTCPReceiver r = null;
    // The first argument is the initial text of the loss probability field.
    if (args.length > 0)
    {
      r = new NQTCPReceiver(args[0]);
    }
    else
    {
      r = new NQTCPReceiver();
    }
    f.getContentPane().add("Center", r);
    f.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        System.exit(0);
      }
    });

    f.pack();
    f.setVisible(true);
  }

}
