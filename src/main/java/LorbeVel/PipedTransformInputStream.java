package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the source through a decoder; decoded bytes arrive through onHeader and are read back out
 * of buffer.
 */
class PipedTransformInputStream extends InputStream implements ChunkWriter
{
   private InputStream source = null;
   private byte       buffer[] = new byte[327680];
   private CodecPipeline decoder = null;
   private int        end = 0;
   private int        pos = 0;
   private byte       b[] = new byte[1];
   private boolean    ateom = false;

   public PipedTransformInputStream(InputStream source,int mode)
   {
      this.source = source;
      decoder = new CodecPipeline(this,new Object());
      decoder.setMode(mode);
   }

   @Override
   public int read(byte data[],int off,int len)
      throws IOException
   {
      // Refills only once every buffered byte is used; a read returns at most what is buffered and
      // never waits for more.
      if (buffered()==0)
        fill();
      if (buffered()==0) {
        return -1;
      }
      if (len<=buffered()) {
        System.arraycopy(buffer,pos,data,off,len);
        pos += len;
        return len;
      }
      int currentByte = buffered();
      System.arraycopy(buffer,pos,data,off,currentByte);
      pos += currentByte;
      return currentByte;
   }

   @Override
   public int read(byte data[])
      throws IOException
   {
      return read(data,0,data.length);
   }

   @Override
   public int read()
      throws IOException
   {
      int currentByte = read(b,0,1);
      if (currentByte < 0)
        return currentByte;
      // Masks to 0 to 255 so a 0xFF byte is not mistaken for end of stream.
      return b[0]&0x00FF;
   }

   private int buffered()
   {
      return end-pos;
   }

   @Override
   public void close()
          throws IOException
   {
      source.close();
   }

   private void fill()
      throws IOException
   {
      byte pl[] = new byte[65536];
      pos = 0;
      end = 0;
      // Keeps feeding 64 KiB chunks until the decoder produces output; at end of source the
      // decoder is flushed once, and later calls leave the buffer empty so read returns -1.
      while (buffered()==0) {
        int currentByte = source.read(pl);
        if (currentByte>0) {
          decoder.setInput(StringUtil.copyRange(pl,0,currentByte));
          decoder.closeOutput(false);
        }
        else
        if (!ateom) {
          decoder.setInput((byte[])null);
          decoder.closeOutput(true);
          ateom = true;
          break;
        }
        else {
          break;
        }
      }
   }

    @Override
    public void onBody(byte[] data){}

    @Override
    public void onHeader(byte[] data){
        // Decoded output is appended after the unread bytes; pos and end were reset by fill just
        // before.
        System.arraycopy(data,0,buffer,end,data.length);
        end += data.length;
    }

    @Override
    public void onError(int logLevel,String message){}
 }
