package LorbeVel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Circular byte window: bytes are written at writePos, copied out from readPos, and writePos wraps
 * to 0 only in copyOut once it reaches the end.
 */
public final class SlidingWindow2 {
   private final byte[] buffer;
   private int readPos;
   private int writePos;
   private int highWater;
   private int limit;
   private int pendingLength;
   private int pendingDistance;

   /**
    * Preset data keeps only its last size bytes; e.g. 10 bytes into a 4-byte window keep bytes
    * 6..9 and start with readPos = writePos = 4, so they are never copied out.
    */
   public SlidingWindow2(int size, byte[] presetData) {
      this.readPos = 0;
      this.writePos = 0;
      this.highWater = 0;
      this.limit = 0;
      this.pendingLength = 0;
      this.pendingDistance = 0;
      this.buffer = new byte[size];
      if (presetData != null) {
         this.writePos = Math.min(presetData.length, size);
         this.highWater = this.writePos;
         this.readPos = this.writePos;
         System.arraycopy(presetData, presetData.length - this.writePos, this.buffer, 0, this.writePos);
      }

   }

   public void reset() {
      this.readPos = 0;
      this.writePos = 0;
      this.highWater = 0;
      this.limit = 0;
      // Zeroes the last slot so a wrapped read of stale data after reset sees 0 there.
      this.buffer[this.buffer.length - 1] = 0;
   }

   public void setLimit(int length) {
      // The limit never passes the buffer end; a longer request is capped and the rest must be
      // written after copyOut wraps.
      if (this.buffer.length - this.writePos <= length) {
         this.limit = this.buffer.length;
      } else {
         this.limit = this.writePos + length;
      }

   }

   public boolean hasRemaining() {
      return this.writePos < this.limit;
   }

   public boolean hasPending() {
      return this.pendingLength > 0;
   }

   public int getPosition() {
      return this.writePos;
   }

   // Byte at the given distance behind the write position, wrapping around the buffer.
   public int getByteAt(int distance) {
      // Distance 0 is the byte just written; distances reaching before index 0 wrap to the buffer
      // end.
      int index = this.writePos - distance - 1;
      if (distance >= this.writePos) {
         index += this.buffer.length;
      }

      return this.buffer[index] & 255;
   }

   public void writeByte(byte value) {
      this.buffer[this.writePos++] = value;
      if (this.highWater < this.writePos) {
         this.highWater = this.writePos;
      }

   }

   // Copies up to the limit; whatever does not fit is kept pending for flushPending().
   public void copyMatch(int distance, int length) throws IOException {
      // highWater bounds valid history, so a distance into never-written bytes is rejected as
      // corrupt input.
      if (distance >= 0 && distance < this.highWater) {
         int count = Math.min(this.limit - this.writePos, length);
         // The remainder beyond the limit is remembered so flushPending can resume with the same
         // distance.
         this.pendingLength = length - count;
         this.pendingDistance = distance;
         int srcPos = this.writePos - distance - 1;
         if (distance >= this.writePos) {
            srcPos += this.buffer.length;
         }

         // Copies byte by byte so overlapping matches (distance smaller than length) repeat
         // freshly written bytes; the do-while writes at least one byte even when count is 0.
         do {
            this.buffer[this.writePos++] = this.buffer[srcPos++];
            if (srcPos == this.buffer.length) {
               srcPos = 0;
            }
         } while(--count > 0);

         if (this.highWater < this.writePos) {
            this.highWater = this.writePos;
         }

      } else {
         throw new CorruptedInputException();
      }
   }

   public void flushPending() throws IOException {
      if (this.pendingLength > 0) {
         this.copyMatch(this.pendingDistance, this.pendingLength);
      }

   }

   public void readFrom(DataInputStream in, int length) throws IOException {
      // Reads at most up to the buffer end, not the limit; the caller must handle the shortfall.
      int count = Math.min(this.buffer.length - this.writePos, length);
      in.readFully(this.buffer, this.writePos, count);
      this.writePos += count;
      if (this.highWater < this.writePos) {
         this.highWater = this.writePos;
      }

   }

   public int copyOut(byte[] out, int offset) {
      int count = this.writePos - this.readPos;
      // Wrapping happens here, after the full run was counted, so readPos and writePos both
      // restart at 0.
      if (this.writePos == this.buffer.length) {
         this.writePos = 0;
      }

      System.arraycopy(this.buffer, this.readPos, out, offset, count);
      this.readPos = this.writePos;
      return count;
   }
}
