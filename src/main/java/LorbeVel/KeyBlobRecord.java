package LorbeVel;

class KeyBlobRecord {
  public byte[] key = null;
  public byte[] enc = null;
  public byte[] padding = null;

  public void read(DerReader reader) {
    reader.beginSequence();
    this.key = reader.readBlob();
    this.enc = reader.readBlob();
    this.padding = reader.readBlob();

    // At most one trailing value is read and discarded; it is not written back.
    if (reader.hasMore()) {
      reader.readBlob(); // optional trailing value is skipped
    }

    reader.endSequence();
  }

  public void write(DerWriter writer) {
    writer.beginSequence();
    // Each field is written with tag 2.
    writer.writeTagged(2, this.key);
    writer.writeTagged(2, this.enc);
    writer.writeTagged(2, this.padding);
    writer.endSequence();
  }
}
