/*
 * Swing table model that keeps every logged packet as one row, in the order added. It answers each
 * cell by decoding that row's PacketInfo at display time. add notifies no listeners, so callers
 * fire a table change event afterwards for the view to refresh.
 */
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class PacketInfoTableModel extends AbstractTableModel
{
  static final String[] COL_NAMES = new String[] {"ID", "Sequence", "ACK", "Packet Length", "Data Length", "Data", "Dest. Host", "Port", "Status" };
  
  ArrayList<PacketInfo> packets = new ArrayList<PacketInfo>();
  
  /**
   * Returns the new entry so the caller can still change its status after it is listed.
   */
  public PacketInfo add(DatagramPacket pkt, String status)
  {
    PacketInfo result = new PacketInfo(pkt, status);
    packets.add(result);
    return result;
  }
  
  @Override
  public int getRowCount()
  {
    return packets.size();
  }
  
  @Override
  public int getColumnCount()
  {
    return COL_NAMES.length;
  }
  
  @Override
  public String getColumnName(int column)
  {
    return COL_NAMES[column];
  }
  
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    PacketInfo pkt = packets.get(rowIndex);
    switch(columnIndex)
    {
    case 0: return pkt.getID();
    case 1: return pkt.getSequenceNumber();
    case 2: return pkt.getACKNumber();
    case 3: return pkt.getPacketLength();
    case 4: return pkt.getDataLength();
    case 5: return pkt.getStringData();
    case 6: return pkt.getAddress();
    case 7: return pkt.getPort();
    case 8: return pkt.getStatus();
    }
    return null;
  }
  
  /**
   * Numeric columns report Integer so that a renderer registered for Integer applies to them and
   * sorting compares them as numbers.
   */
  @Override
  public Class getColumnClass(int columnIndex)
  {
    switch(columnIndex)
    {
    case 0:
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 7:
      return Integer.class;
    case 5: 
    case 8:
      return String.class;
    
    case 6:
      return InetAddress.class;
    }
    return null;
  }
  
  public PacketInfo getPacketByIndex(int index)
  {
    return packets.get(index);
  }
}
