package LorbeVel;

/**
 * Settings and counters of the LZMA2 encoder of StreamCoder: the dictionary size and the number of
 * bytes the EncoderStream has taken.
 */
class CompressionEncoder {
	private int dictionarySize = 1 << 23;
	private long processedSize = 0L;

	void setDictionarySize(int size) throws EncoderException {
		if (size < 4096 || size > (768 << 20)) {
			throw new EncoderException("Unsupported LZMA2 dictionary size: " + size);
		}
		this.dictionarySize = size;
	}

	int getDictionarySize() {
		return this.dictionarySize;
	}

	long getProcessedSize() {
		return this.processedSize;
	}

	void addProcessed(long count) {
		this.processedSize += count;
	}
}
