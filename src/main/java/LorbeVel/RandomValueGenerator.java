package LorbeVel;

/**
 * Fills the payload with random bytes; the last random byte sets the length, from 1 to 99.
 */
class RandomValueGenerator extends PgpPacket {
   public RandomValueGenerator() {
      this.setTag(21);
   }

   public void fillRandom() {
      TextBuffer4 buffer = new TextBuffer4();
      PgpUtil.fillRandom(buffer, 100);
      int length = buffer.toBytes()[99] & 255;
      length %= 100;
      // A zero length becomes 3, so the payload is never empty.
      if (length == 0) {
         length = 3;
      }

      this.setBody(buffer.toBytes(), length);
   }

   /** The padding has no fields: its body is the random bytes fillRandom() sets. */
   @Override
   protected void encodeBody(TextBuffer3 out) {
   }

   /** A padding body read from the wire is ignored. */
   @Override
   protected void decodeBody() {
   }
}
