package LorbeVel;

/**
 * A SEQUENCE (tag 48) of exactly two components, encoded and decoded in order.
 */
class PairedCodec extends Asn1Element {
   Asn1Component first = new Asn1Component();
   Asn1Component second = new Asn1Component();

   public PairedCodec() {
      this.tag = 48;
   }

   @Override
   public void encode(DerOutput obuf) {
      DerOutput ob1 = new DerOutput();
      this.first.encode(ob1);
      this.second.encode(ob1);
      ob1.wrapWithTag(this.tag);
      obuf.write(ob1.toByteArray());
   }

   @Override
   protected int decodeContents(byte[] buf, int pos) {
      // Decoding stops at the first component that fails, and the returned position is whatever
      // that component reached.
      int len = this.first.decode(buf, pos);
      if (!this.first.decoded) {
         return len;
      } else {
         len = this.second.decode(buf, len);
         if (!this.second.decoded) {
            return len;
         } else {
            len = finishDecode(buf, len);
            return len;
         }
      }
   }
}
