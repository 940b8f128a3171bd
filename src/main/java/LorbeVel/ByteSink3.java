package LorbeVel;

/**
 * Sink for messages and byte ranges given as offset and length.
 */
public interface ByteSink3 {
   void writeMessage(Message message);

   void write(byte[] data, int offset, int length);

   void writeAll(byte[] data, int offset, int length);

   void flush();
}
