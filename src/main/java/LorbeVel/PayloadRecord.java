package LorbeVel;

class PayloadRecord {
  public byte[] data = ConfigurableProcessor.EMPTY_DATA;
  public byte[] info = null;
  public byte[] augInfo = null;

  public void read(DerReader reader, int maybeTag) {
    reader.expectTag(maybeTag);
    this.data = reader.readBytes();

    // Optional elements are recognized only by their tag, 48 and then 49, and must come in that
    // order.
    if (reader.hasMore() && reader.peekTag() == 48) {
      this.info = reader.readBytes();
    }

    if (reader.hasMore() && reader.peekTag() == 49) {
      this.augInfo = reader.readBytes();
    }

    reader.endTag();
  }

  public void write(DerWriter writer, int maybeTag) {
    writer.beginTag(maybeTag);

    writer.writeBytes(this.data);

    // Null optional fields are left out when writing, which matches how read treats absent
    // elements.
    if (this.info != null) {
      writer.writeBytes(this.info);
    }

    if (this.augInfo != null) {
      writer.writeBytes(this.augInfo);
    }

    writer.endTag();
  }
}
