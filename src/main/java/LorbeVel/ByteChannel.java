package LorbeVel;

/**
 * A channel for reading and writing bytes.
 */
interface ByteChannel {
	/**
	 * Writes the bytes in buf to the channel.
	 *
	 * @param buf the buffer to write
	 */
    public void write(byte[] buf) ;
	
	/**
	 * Reads data from the channel into buf.
	 *
	 * @param buf the buffer into which data will be put
	 * @param len the maximum number of bytes to read
	 * @param wait whether to wait for data
	 *
	 * @return the number of bytes read
	 */
    public int read(byte[] buf, int len, boolean wait);

	/**
	 * Closes this channel.
	 */
    public void close() ;
}
