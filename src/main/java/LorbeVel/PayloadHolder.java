package LorbeVel;

import java.util.Vector;

class PayloadHolder {
  public Vector<GeneralName> entries = null;
  public ExtensionData extension = null;

  /**
   * A leading tag of 160 means an extension block is read; any other tag is read as a sequence of
   * general names, so only one of the two fields is set.
   */
  public void readFrom(DerReader reader) {
    if (reader.peekTag() == 160) {
      this.extension = new ExtensionData();
      this.extension.readFrom(reader, 160);
    } else {
      this.entries = new Vector();
      GeneralName.decodeSequence(reader, this.entries);
    }

  }
}
