package LorbeVel;

/**
 * Callback that receives records in several shapes.
 */
public interface ColumnRecordWriter extends BaseCallback
{
  /**
   * The parameters keep their short names; their meaning lies with the implementers.
   */
  void writeStringRecord(String aStr, String bStr,
                         String cStr, String dStr,
                         String eStr, int isA,
                         String fStr, String[] gStr,
                         String hStr, int iA);
  void writeCodedText(int isA, String code);
  void writeFullEntry(int isA, String aStr,
                      String bStr, String cStr,
                      String dStr, String eStr,
                      int isB, String fStr,
                      long isD, String gStr,
                      boolean[]hA);
  void writeNameList(int isA, String[] aStr, String bStr, String cStr, String dStr, String eStr);
  /**
   * This gives a number string together with the row it belongs to.
   */
  void writeNumbered(String numStr, int row);
  void writeBinaryRecord(int x, String xStr, String yStr, String zStr,
                                 String vStr, String wStr, long bits,
                                 byte[] data);

  void writeFlagTable(String aStr, String bStr,
                      String cStr, String dStr,
                      boolean[] isA, String[] eStr,
                      boolean[] isB, int[] isNum,
                      String[] iStr);
  /**
   * Only the first length bytes of data are assumed to hold content.
   */
  void writeBytes(int isA, byte[] data, int length, String token);
  void writePair(int isA, String keyStr, String pairStr);
}
