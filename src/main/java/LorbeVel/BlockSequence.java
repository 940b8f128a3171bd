package LorbeVel;

import java.util.Vector;

/**
 * Sequence of ASN.1 elements decoded block after block, ending either after
 * the definite length or at an end-of-contents marker.
 */
abstract class BlockSequence extends Asn1Element {

	/**
	 * Constructor instance.
	 */
	public BlockSequence() {
		tag = 49;
	}

	/**
	 * Resumable decoding. A partly decoded last block is continued on the next call instead of
	 * starting a new one, and the offset reached so far is returned.
	 */
	@Override
	protected int decodeContent(byte[] blockData, int blockOffsetParam) {
		Asn1Element block;
		int blockOffset = blockOffsetParam;
		int blockCount, nextOffset;
		while (!complete) {
			blockCount = blocks.size();
			if ((blockCount > 0) && (!getBlock(blockCount - 1).complete)) {
				block = getBlock(blockCount - 1);
			} else {
				block = createBlock();
				blocks.add(block);
			}
			block.setComplete(false);
			nextOffset = block.decode(blockData, blockOffset);
			if (!block.complete) {
				return nextOffset;
			} else {
				block.finish();
				// The header plus content length of a finished block counts toward the total for
				// definite-length content.
				blockOffset = updateProgress(block.headerLength + block.length, blockData, nextOffset);
			}
		}
		return blockOffset;
	}

	protected int updateProgress(int decodedBytesCount, byte[] blockData, int dataZeroOffset) {
		bytesRead += decodedBytesCount;
		if (indefiniteLength) {
			// indefinite-length content ends with two zero bytes
			if (blockData.length > dataZeroOffset + 1 && readByte(blockData, dataZeroOffset) == 0 &&
			    readByte(blockData, dataZeroOffset + 1) == 0) {
        complete = true;
        // Skips the two end-of-contents bytes so the returned offset points past the marker.
        dataZeroOffset += 2;
      }
		} else {
			if (bytesRead >= length) {
				complete = true;
			}
		}
		return dataZeroOffset;
	}

	protected abstract Asn1Element createBlock();
	
	public void addBlock(Asn1Element block) {
		blocks.add(block);
	}
	
	public int blockCount(){
		return blocks.size();
	}

	public Asn1Element getBlock(int idx){
		return (Asn1Element)blocks.get(idx);
	}

	private int bytesRead = 0;
	Vector blocks = new Vector();
}
