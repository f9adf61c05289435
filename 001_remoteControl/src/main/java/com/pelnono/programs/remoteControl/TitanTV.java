package com.pelnono.programs.remoteControl;

/**
 * This class provides decryption of files that were encrypted with the TitanTV
 * encryption key.  The TitanTV library is called through a JNI wrapper and we
 * provide a Pepper-specific encryption key along with a Pepper serial number.
 * 
 *
 */

public class TitanTV
{
  private int pepperSerialNumber =  720569249;
  private String pepperMasterKey = "YOUR_TITANTV_MASTER_KEY";
  
  static {
    // Because the library loads at class initialization, a missing native library fails on first
    // use of TitanTV.
    System.loadLibrary( "TitanTVWrapper" );
  }
  
  public native int decryptTvpiFile( String filename, int serialNumber, String masterKey, int keyLength );
  
  public void decryptFile( String filename ) throws Exception
  {
    int result;
    
    result = decryptTvpiFile( filename, pepperSerialNumber, pepperMasterKey, pepperMasterKey.length() );
    // The native call reports status by return value, and any nonzero value becomes an exception.
    if ( result != 0 )
    {
      throw new Exception( "Error returned from TitanTV decryption of file " + filename + 
                           ".  Return value=" + result );
    }
  }
  
  public static void main( String[] args ) throws Exception
  {
    // With no file argument, only a usage line is printed.
    if ( args.length == 0 )
    {
      System.out.println( "TitanTV filename" );
      return;
    }

    TitanTV titan = new TitanTV();
    titan.decryptFile( args[0] );
    System.out.println( "Decryption successful" );
  }
}
