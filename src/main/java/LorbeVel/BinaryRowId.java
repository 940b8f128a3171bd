package LorbeVel;

import java.sql.RowId;

class BinaryRowId implements RowId {

  private byte[] buffer;

  public BinaryRowId(byte[] rowIdArray) {
    // The array is kept as it is, and getBytes returns the same array.
    this.buffer = rowIdArray;
  }

  @Override
  public byte[] getBytes() {
    return buffer;
  }

  @Override
  public String toString() {
    // Each byte is shown as one Latin-1 character.
    return PemUtils.bytesToLatin1(buffer);
  }

}
