/*
 * Captures what PacketInfo.main prints to standard output and checks that it shows the sequence
 * number, ACK number and packet length of the header that main builds.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PacketInfoTest
{
  @Test
  public void mainPrintsTheHandBuiltHeader()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
      PacketInfo.main(new String[0]);
    }
    finally
    {
      // Restored in finally, so a main that throws still leaves System.out working for later
      // tests.
      System.setOut(out);
    }
    String text = printed.toString();
    assertTrue(text, text.contains("Sequence Number:\t520\n"));
    assertTrue(text, text.contains("ACK Number:\t130\n"));
    assertTrue(text, text.contains("Packet Length:\t14\n"));
  }
}
