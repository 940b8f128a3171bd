package LorbeVel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a source stream and digests everything read through it, headers first, then body bytes.
 * When the source reaches end of stream, the digest is finalized once and, if an output directory
 * is set, the MIC is written to a small XML file.
 */
public class MdnDigestInputStream extends InputStream
{

  // Digest algorithm: 1 = sha1, 2 = md5, 3 = sha-224, 4 = sha-256, 5 = sha-384, 6 = sha-512
  private int algorithm = 0;
  private int offset, length = 0;

  private boolean finished = false;
  /**
   * Headers are copied into this buffer at construction, so their byte length must not exceed
   * 65536 or the copy fails.
   */
  private byte[] buffer = new byte[ 65536 ];
  private byte[] digest = null;
  private String outputDirectory = "";
  private String originalMdnOptions = "";              
  private String outputFileName = "";                  
  private String customData = "";

  /**
   *    This variable holds the reference to the actual source stream to be filtered. 
   **/
  private InputStream source = null;

  /**
   *    This variable holds the digest calculator.
   **/
  private CryptoUtil digestCalculator = new CryptoUtil();
                                      
  /**
   * Headers are digested before any body byte and are served as the first bytes read, so the
   * digest covers exactly what callers see.
   */
  public MdnDigestInputStream( InputStream source, String headers, int algorithm )
  {
    this.source = source;
    this.algorithm = algorithm;
    initDigest();

    // An empty header string is left as is and contributes nothing to the digest or the output.
    if( headers.length() > 0 )
    {
      // Fix the common mistake of omitting the final header terminating
      // sequence "\r\n\r\n" after the last header.
      if( !headers.endsWith( "\r\n\r\n" ))
      {
        // A header already ending in a single CRLF needs only one more CRLF to form the blank
        // line, for example "A: b\r\n" becomes "A: b\r\n\r\n".
        if( headers.endsWith( "\r\n" ))
        {
          headers = headers + "\r\n";
        }
        else
        {
          headers = headers + "\r\n\r\n";
        }
      }
    }

    byte[] buf = StringUtil.toBytes( headers );
    updateDigest( buf );

    // The headers are handed out before the first fillBuffer call, because offset starts at 0 and
    // length is set to the header size.
    System.arraycopy( buf, 0, buffer, 0, buf.length );
    length = buf.length;
  }

  /**
   *    Method to set the data that is to be written to a file or small xml file if we are doing Asynchronous MDN Verification.
   **/
  public void setVerificationData( String outputDirectory, String originalMdnOptions, String outputFileName, String customData )
  {
    this.outputDirectory = outputDirectory;
    this.originalMdnOptions = originalMdnOptions;
    this.outputFileName = outputFileName;
    this.customData = customData;
  }

  /**
   *    Method to return the digest bytes.
   **/
  public byte[] getDigest()
  {
    return digest;
  }

  /**
   *    Method to return the encoded digest bytes.
   **/
  public byte[] getDigestBytes()
  {
    // Returns null until the stream has been read to the end, because the digest is only set in
    // finish().
    return ( digest == null ) ? null : StringUtil.encode( digest, false );
  }

  public int read() throws IOException
  {
    if( offset >= length)
    {
      fillBuffer();
    }

    // Once the source is exhausted, length stays at or below zero, so every later call returns -1
    // without reading the source again.
    if( length <= 0)
    {
      return -1;
    }

    return buffer[ offset++ ] & 0xff;
  }

  public int read( byte[] buf ) throws IOException
  {
    return read( buf, 0, buf.length );
  }

  /**
   * Reads one byte first so that the method returns -1 only at end of stream and never returns 0
   * for a positive count. It then copies whole runs from the buffer. A count of 0 still consumes
   * one byte.
   */
  public int read( byte[] buf, int start, int count ) throws IOException
  {
    final int val = read();

    if( -1 == val )
    {
      return -1;
    }

    buf[ start ] = (byte) val;
    int size = 1;

    while( size < count )
    {
      if( offset >= length )
      {
        fillBuffer();
      }

      if( length <= 0 )
      {
        break;
      }

      final int amount = Math.min( count - size, length - offset );
      CommonUtil.copyBytes( buffer, offset, buf, start + size, amount );
      size += amount;
      offset += amount;
    }

    return size;
  }

  public int available() throws IOException
  {
    // Reports only the source's count, not the bytes still waiting in the internal buffer.
    return source.available();
  }

  public void close() throws IOException
  {
    source.close();
  }

  private void fillBuffer() throws IOException
  {
    // offset is reset here and each chunk is digested exactly once, as it enters the buffer, so a
    // byte read twice from the buffer is never counted twice.
    length = source.read( buffer, 0, buffer.length );
    offset = 0;

    if( length <= 0 )
    {
      finish();
    }
    else
    {
      updateDigestRange( buffer, 0, length );
    }
  }

  /**
   * An unrecognized algorithm number, or md5 while md5 is disabled, leaves the calculator
   * uninitialized. What the isDisabled checks then do depends on CryptoUtil.
   */
  private void initDigest() throws SshException
  {
    try
    {
      digestCalculator = new CryptoUtil();

      if( algorithm == 2 && !ConfigurableProcessor.md5Disabled )
      {
        digestCalculator.init( "md5" );
      }

      if( algorithm == 1 )
      {
        digestCalculator.init( "sha1" );
      }

      if( algorithm == 4 )
      {
        digestCalculator.init( "sha-256" );
      }

      if( algorithm == 5 )
      {
        digestCalculator.init( "sha-384" );
      }

      if( algorithm == 6 )
      {
        digestCalculator.init( "sha-512" );
      }

      if( algorithm == 3 )
      {
        digestCalculator.init( "sha-224" );
      }
    }
    catch(Exception e)
    {
      throw( new SshException( 10220, "Unknown crypto error: " + SshException.describe( e ) ) );
    }
  }

  private void updateDigest( byte[] buf ) throws SshException
  {

    if( !digestCalculator.isDisabled() )
    {
      try
      {
        digestCalculator.update( buf, false );
      }
      catch(IllegalStateException ex)
      {
        throw( new SshException( ex ) );
      }
    }
  }

  private void updateDigestRange( byte[] buf, int start, int count ) throws SshException
  {

    if( !digestCalculator.isDisabled() )
    {
      try
      {
        digestCalculator.update( buf, start, count, false );
      }
      catch(IllegalStateException ex)
      {
        throw( new SshException( ex ) );
      }
    }
  }

  /**
   * The finished flag makes finalization and the file write happen once, even if end of stream is
   * seen repeatedly.
   */
  private void finish() throws SshException
  {
    if( !finished )
    {
      finished = true;

      if( !digestCalculator.isDisabled() )
      {
        try
        {
          digestCalculator.update( new byte[0], true );
          digest = digestCalculator.getResult();
        }
        catch(IllegalStateException ex)
        {
          throw( new SshException( ex ) );
        }
      }

      // The MIC and options are inserted into the XML as they are, without escaping.
      if( !outputDirectory.equals( "" ) )
      {
        // Write the MIC, MDNOptions (and CustomData content
        // if provided) to a small xml file
        StringBuffer xml = new StringBuffer();
        xml.append( "<AsyncMDNVerificationData>\n" );
        xml.append( "<OriginalContentMIC>" + getMic() + "</OriginalContentMIC>\n" );
        xml.append( "<OriginalMDNOptions>" + originalMdnOptions + "</OriginalMDNOptions>\n" );
        if( !StringUtil.isBlank( customData ) )
        {
          xml.append( "<CustomData>" + customData + "</CustomData>\n" );
        }
        xml.append( "</AsyncMDNVerificationData>\n" );

        File out = new File( outputDirectory, outputFileName );
        byte[] xmlContent = StringUtil.toBytes( xml.toString() );

        FileOutputStream fout = null;

        try
        {
          fout = new FileOutputStream( out );
          fout.write( xmlContent, 0, xmlContent.length );
        }
        catch( IOException ioe )
        {
          throw new SshException( ioe, 10614, 
                                       SshException.describe( ioe ) );
        }
        finally
        {
          try
          {
            if( fout != null )
            {
              fout.close();
            }
          }
          catch( IOException ioec ) { }
        }
      }
    }
  }

  /**
   * Return the MIC: the encoded digest followed by the digest
   * algorithm name and CRLF.
   **/
  public String getMic()
  {
    // Returns an empty string until the digest exists. An algorithm number outside 1-6 yields the
    // encoded digest with no suffix.
    String micVal = "";
    if( digest != null )
    {
      micVal += StringUtil.toBase64( getDigestBytes() );
      if( algorithm == 2 )
      {
        micVal += ", md5\r\n";
      }
      else if( algorithm == 1 )
      {
        micVal += ", sha1\r\n";
      }
      else if( algorithm == 4 )
      {
        micVal += ", sha-256\r\n";
      }
      else if( algorithm == 5 )
      {
        micVal += ", sha-384\r\n";
      }
      else if( algorithm == 6 )
      {
        micVal += ", sha-512\r\n";
      }
      else if( algorithm == 3 )
      {
        micVal += ", sha-224\r\n";
      }
    }

    return micVal;
  }
}
