/*
 * Drives an infrared character device by writing a fixed int sequence to it fifty times, then
 * reading back up to 100 ints and printing them as pulse and space values. The ints pass through
 * two file stream subclasses: one packs each value into four little-endian bytes on write, the
 * other unpacks them on read. read stores how many ints it received in the public rcvCount field,
 * and main later passes that field to the printer, so read must run before rcvCount is used.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Simple test of the infrared (IR) device under Linux.  Assumes the existence of the
 * device /dev/pepperIR.
 *
 */
public class irtest {
	/**
	 * The device path can be overridden with the pepper.irDevice system property.
	 */
	private static final String irDeviceName = System.getProperty("pepper.irDevice", "/dev/pepperIR");
  private static final int LEARN_RCV_BUFFER_SIZE = 100;
  public int rcvCount;  
  
  public void write(int[] data, int count) throws Exception
  {
  	IntArrayOutputStream output = null;
  	try {
  		output = new IntArrayOutputStream(this, irDeviceName);
  	}
    catch (Exception e) {
     	throw new Exception("Exception opening IR device for output: " + e.getMessage());
    }
    // Closing in finally releases the device even when the write throws.
    try {
      output.write(data,count);
    }
    finally {
      output.close();
    }
  }

  public int[] read(int count) throws Exception
  {
  	IntArrayInputStream input = null;
  	int[] receiveBuffer = new int[count];
    try {
   		// A failure to open is rethrown as a new Exception that carries only the original message.
   		input = new IntArrayInputStream(this, irDeviceName);
    }
    catch (Exception e) {
      throw new Exception("Exception opening IR device for input: " + e.getMessage());
    }
    try {
      rcvCount = input.read(receiveBuffer);
    }
    finally {
      input.close();
    }
    
    // No data gives null, not an empty array; a short read is copied into an exact-length array,
    // so 12 bytes read gives rcvCount 3 and a 3-element result.
    if (rcvCount == 0)
    	return null;
    if (rcvCount < count) {
  		int buffer[] = receiveBuffer;
  		receiveBuffer = new int[rcvCount];
  		for(int i = 0; i < rcvCount; i++) receiveBuffer[i] = buffer[i];
    }
    return receiveBuffer;
  }
    
  private static class IntArrayOutputStream extends FileOutputStream
  {
  	IntArrayOutputStream(irtest outer, String filename) throws IOException
  	{
      super(filename);
      this.outer = outer;
  	}
  	
  	// writes each int as 4 little-endian bytes
  	public void write(int[] array, int count) throws IOException
  	{
  		// Each int takes four bytes, lowest byte first, so 0x01020304 is written as 04 03 02 01.
  		byte[] buffer = new byte[count*4];
  		for (int i = 0 ; i < count ; ++i) {
  			buffer[i*4  ] = (byte)(array[i] & 0xFF);
  			buffer[i*4+1] = (byte)((array[i] >> 8) & 0xFF);
  			buffer[i*4+2] = (byte)((array[i] >> 16) & 0xFF);
  			buffer[i*4+3] = (byte)((array[i] >> 24) & 0xFF);
  		}
      super.write(buffer);
    }
    
    private final irtest outer;
  }
  
  private static class IntArrayInputStream extends FileInputStream
  {
  	IntArrayInputStream(irtest outer, String filename) throws IOException
  	{
      super(filename);
      this.outer = outer;
  	}
  	
  	// reads little-endian 4-byte ints into the array, returns the number of ints read
  	public int read(int[] array) throws IOException
  	{
  		byte[] buffer = new byte[array.length*4];
  		// One read call may return fewer bytes than the buffer holds; end of stream counts as zero
  		// ints, and a partial int raises an IOException.
  		int bytesRead = super.read(buffer);
  		if (bytesRead == -1)
  			bytesRead = 0;
  		if (bytesRead % 4 != 0)
  			throw (new IOException("Read must return a multiple of 4 bytes.  Value=" + bytesRead));
  		for (int i = 0 ; i < bytesRead ; i += 4) {
  			// The masks drop sign extension from the three lower bytes, while the top byte is
  			// shifted straight into the sign position.
  			array[i/4] = (buffer[i+3] << 24) + ((buffer[i+2]<<16) & 0x00FF0000) + ((buffer[i+1]<<8) & 0x0000FF00) + (buffer[i] & 0x000000FF);
  		}
      return bytesRead/4;
    }
    
    private final irtest outer;
  }
  
  private static void debugPrintPulseStream(int[] buffer, int startPos, int length, String preface)
  {
	// The format check reads up to two entries from startPos.
	boolean rawMode = false;
	String line = "";
	// see if any high-byte bits are turned on; if so assume this is original raw format
	if (((buffer[startPos]+(length > 1 ? buffer[startPos+1] : 0)) & 0xFF000000) != 0) rawMode = true;
	System.out.println(preface);
	for (int i = 0; i < length; i++) {
		String suffix;
		if (rawMode) {
			if ((buffer[startPos+i] & 0xFF000000) != 0) suffix = "P ";
			else suffix = "S ";
		}
		else {
			if (i % 2 == 0) suffix = "P ";
			else suffix = "S ";
		}
		// Only the low 24 bits are printed as the duration value.
		line += (Integer.toString(buffer[startPos+i] & 0x00FFFFFF) + suffix);
	}
	System.out.println(line);
  }
  
  public static void main(String[] args) throws Exception
  {
  	final int[] transmitData = {38000,50,2400,1200,600,600,600,1200,600,1200,600,600,600,600,600,1200,600,600,600,1200,600,1200,600,600,600,600,600};
  	System.out.println("Transmit test (blue light on repeater should flash)");
  	irtest test = new irtest();
    // Sends the same sequence fifty times, pausing 25 ms between writes.
    for (int i = 0 ; i < 50 ; ++i) {
    	test.write(transmitData, transmitData.length);
    	Thread.sleep(25);
    }
    
  	System.out.println("Receive test - aim a test remote at IR receiver on Pad and hold down a button until data is received");
  	// Thread for sending pulses (created but not started)
  	Thread transmitThread = new Thread(new Runnable() {
  		  public void run() {
  		    for (int i = 0 ; i < 50 ; ++i) {
  		    	try {
  		    		test.write(transmitData, transmitData.length);
  		    		Thread.sleep(25);
  		    	}
  		    	catch (Exception e) {
  		    		System.out.println("Exception in transmit thread: " + e.getMessage());
  		    	}
  		    }
  		  }
  	});
  	//end test thread
  	
    int[] rcvBuffer = test.read(LEARN_RCV_BUFFER_SIZE);
    // rcvCount equals rcvBuffer.length here because read trims its result to the number of ints
    // received.
    if (rcvBuffer != null && rcvBuffer.length != 0) {
      debugPrintPulseStream(rcvBuffer, 0, test.rcvCount, "Data Received:");
    }
    else
      System.out.println("ERROR - No data received!");
  }
}
