package LorbeVel;

/**
 * A source read block by block: readBlock fills the start of buffer with up to max bytes and
 * returns how many it put there, 0 or less at the end of the data.
 */
interface BlockReader {
	int readBlock(byte[] buffer, int max);
}
