package LorbeVel;

/**
 * Fills the payload with random bytes; the last random byte sets the length, from 1 to 99.
 */
class RandomValueGenerator extends PacketReader2 {
   public RandomValueGenerator() {
      this.b(21);
   }

   public void a() {
      TextBuffer4 buffer = new TextBuffer4();
      RandomFiller.a(buffer, 100);
      int length = buffer.charAt(99) & 255;
      length %= 100;
      // A zero length becomes 3, so the payload is never empty.
      if (length == 0) {
         length = 3;
      }

      this.d(buffer.toBytes(), length);
   }
}
