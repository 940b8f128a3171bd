package LorbeVel;

/**
 * A fixed-capacity byte buffer that only writes forward; position is the count of bytes written.
 */
public class BoundedByteBuffer {

   private byte[] data;

   private int position;

   private BufferPool owner;

   public BoundedByteBuffer(int capacity, BufferPool owner)
   {
      this.data = new byte[capacity];
      this.position = 0;
      this.owner = owner;
   }

   public byte[] getData()
   {
      return data;
   }

   public int getPosition()
   {
      return position;
   }

   public int getCapacity()
   {
      return data.length;
   }

   public void writeBytes(byte[] dataSource, int offset, int len)
      throws Exception
   {
      // Writes that would overflow throw and leave the buffer unchanged. The buffer never grows.
      if (getPosition() + len > getCapacity())
         throw new Exception( "Buffer size is not enough." );
      System.arraycopy(dataSource, offset, data, position, len);
      position += len;
   }
}
