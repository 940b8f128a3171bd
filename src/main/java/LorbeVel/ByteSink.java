package LorbeVel;

/**
 * Receives data bytes.
 */
public interface ByteSink {

        /**
         * Write data.
         *
         * @param data	the data itself
         * @param offset	the position in the data buffer where the data
         *			bytes start.
         * @param length	the number of data bytes in the data buffer.
         */
        public void write(byte[] data, int offset, int length);

        /**
         * Flush any currently pending data.
         */
        public void flush();
}
