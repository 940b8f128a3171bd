package LorbeVel;

/**
 * Converts between bytes and strings through the characters and bit patterns of BitTable.
 */
public class BitStringCodec {

  private static BitTable bitTable;

  static {
    BitTable.initialize();
    bitTable = new BitTable();
  }

  public static byte[] fromBitString(String s) {
    ByteBuffer2 out = new ByteBuffer2();
    int bitCount = 0;
    byte current = 0;
    for (int i = 0; i < s.length(); i++) {
      // Characters that are not in the alphabet are skipped.
      int index = BitTable.alphabet.indexOf(Character.valueOf(s.charAt(i)));
      if (index >= 0) {
        byte[] bits = BitTable.patterns.get(index);
        for (int bit = 0; bit < bits.length; bit++) {
          if (bits[bit] == 1) {
            current |= (1 << (7 - bitCount));
          }
          bitCount++;
          if (bitCount == 8) {
            out.append(current);
            current = 0;
            bitCount = 0;
          }
        }
      }
    }
    // pad the last partial byte with set bits
    if (bitCount != 0) {
      for (int i = bitCount; i < 8; i++) {
        current |= (1 << (7 - i));
      }
      out.append(current);
    }
    return out.toByteArray();
  }

  public static String toBitString(byte[] bytes) {
    StringBuffer buffer = new StringBuffer();
    ByteBuffer2 out = new ByteBuffer2();
    for (int i = 0; i < bytes.length; i++) {
      for (int bit = 0; bit < 8; bit++) {
        if ((bytes[i] & (1 << (7 - bit))) > 0) {
          out.appendInt(1);
        } else {
          out.appendInt(0);
        }
        // Bits build up until the table accepts the chunk, and then a new buffer is started.
        if (bitTable.appendChunk(out.toByteArray(), buffer)) {
          out = new ByteBuffer2();
        }
      }
    }
    return buffer.toString();
  }
}
