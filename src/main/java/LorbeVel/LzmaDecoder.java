package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes a raw LZMA stream; the properties must be set through setPropertiesFromHeader before
 * decompress is called.
 */
public class LzmaDecoder {

	class LengthDecoder {

		BitTreeDecoder highCoder = new BitTreeDecoder(8);
		BitTreeDecoder[] lowCoder = new BitTreeDecoder[16];
		BitTreeDecoder[] midCoder = new BitTreeDecoder[16];
		int numPosStates = 0;

		short[] choice = new short[2];

		public int decodeLength(RangeDecoder rangeDecoder, int posState)
				throws IOException {
			if (rangeDecoder.decodeBit(choice, 0) == 0)
				return lowCoder[posState].decode(rangeDecoder);
			// Lengths 0-7 come from the low tree, 8-15 from the mid tree and 16-271 from the 8-bit
			// high tree.
			int symbol = 8;
			if (rangeDecoder.decodeBit(choice, 1) == 0)
				symbol += midCoder[posState].decode(rangeDecoder);
			else
				symbol += 8
						+ highCoder.decode(rangeDecoder);
			return symbol;
		}

		public void resetLengthCoders() {
			RangeDecoder.initBitModels(choice);
			for (int posState = 0; posState < numPosStates; posState++) {
				lowCoder[posState].init();
				midCoder[posState].init();
			}
			highCoder.init();
		}

		public void setPosStates(int numPosStates) {
			// This only ever grows, so shrinking pb later keeps the extra coders, and
			// resetLengthCoders still touches only the first numPosStates of them.
			while (this.numPosStates < numPosStates) {
				lowCoder[this.numPosStates] = new BitTreeDecoder(3);
				midCoder[this.numPosStates] = new BitTreeDecoder(3);
				this.numPosStates++;
			}
		}
	}

	class LiteralDecoder {

		class LiteralSubDecoder {

			short[] probs = new short[0x300];

			public byte decodeMatched(RangeDecoder rangeDecoder,
					byte matchByte) throws IOException {

				int symbol = 1;

				// follow the match byte until the decoded bits diverge from it
				while (true) {
					int matchBit = (matchByte >> 7) & 1;
					matchByte <<= 1;
					int bit = rangeDecoder.decodeBit(probs,
							((1 + matchBit) << 8) + symbol);
					symbol = (symbol << 1) | bit;
					if (matchBit != bit)
						break;
					if (symbol >= 0x100)
						break;
				}
				// Once the bits diverge, the rest of the byte is decoded without the match
				// context.
				while (symbol < 0x100)
					symbol = (symbol << 1)
							| rangeDecoder.decodeBit(probs, symbol);
				return (byte) symbol;
			}

			public byte decodeNormal(RangeDecoder rangeDecoder)
					throws IOException {

				// Symbol starts at 1 as a sentinel bit, so after eight bits it lands in
				// 0x100-0x1FF and the cast drops the sentinel.
				int symbol = 1;

				do
					symbol = (symbol << 1) | rangeDecoder.decodeBit(probs, symbol);
				while (symbol < 0x100);

				return (byte) symbol;
			}

			public void resetProbs() {
				RangeDecoder.initBitModels(probs);
			}
		}

		LiteralSubDecoder[] subCoders;
		int posMask;
		int literalPosBits;
		int literalContextBits;

		public void configure(int literalPosBits, int literalContextBits) {
			// Reconfiguring with the same lc and lp keeps the existing sub-coders along with their
			// probabilities.
			if (this.subCoders != null
					&& this.literalContextBits == literalContextBits
					&& this.literalPosBits == literalPosBits)
				return;
			this.literalPosBits = literalPosBits;
			this.posMask = (1 << literalPosBits) - 1;
			this.literalContextBits = literalContextBits;
			// With lc=3 and lp=0 this gives 8 sub-coders of 0x300 probabilities each.
			int numSubCoders = 1 << (this.literalContextBits + this.literalPosBits);
			this.subCoders = new LiteralSubDecoder[numSubCoders];
			for (int i = 0; i < numSubCoders; i++)
				this.subCoders[i] = new LiteralSubDecoder();
		}

		LiteralSubDecoder getSubCoder(int pos, byte prevByte) {
			// The low lp bits of the position choose the group, and the top lc bits of the
			// previous byte choose the entry inside it.
			return subCoders[((pos & posMask) << literalContextBits)
					+ ((prevByte & 0xFF) >>> (8 - literalContextBits))];
		}

		public void resetCoders() {
			int numSubCoders = 1 << (this.literalContextBits + this.literalPosBits);
			for (int i = 0; i < numSubCoders; i++)
				this.subCoders[i].resetProbs();
		}
	}

	/**
	 * Sized 12 states times 16 position states, matching the (state << 4) + posState index used in
	 * decompress.
	 */
	short[] isRep0Long = new short[192];
	int dictSize = -1;
	int windowSize = -1;
	LiteralDecoder literalDecoder = new LiteralDecoder();

	LengthDecoder lenDecoder = new LengthDecoder();
	LengthDecoder repLenDecoder = new LengthDecoder();
	int posMask;

	/**
	 * Holds the reverse bit-tree models for position slots 4 to 13; the slots at 14 and above use
	 * direct bits plus alignDecoder.
	 */
	short[] posDecoders = new short[114];

	BitTreeDecoder[] posSlotDecoder = new BitTreeDecoder[4];
	BitTreeDecoder alignDecoder = new BitTreeDecoder(4);
	RangeDecoder rangeDecoder = new RangeDecoder();
	short[] isRep = new short[12];
	short[] isRepG0 = new short[12];
	short[] isRepG1 = new short[12];
	short[] isRepG2 = new short[12];

	short[] isMatch = new short[192];

	SlidingWindow outWindow = new SlidingWindow();

	public LzmaDecoder() {
		for (int i = 0; i < 4; i++)
			posSlotDecoder[i] = new BitTreeDecoder(6);
	}

	/**
	 * A negative outSize decodes until the end marker. The result is false on a corrupt distance,
	 * and true on an end marker or once outSize bytes are written.
	 */
	public boolean decompress(InputStream inStream,
			OutputStream outStream, long outSize) throws IOException {
		rangeDecoder.setStream(inStream);
		outWindow.setOutput(outStream);

		resetState();

		int state = LzmaState.init();

		int rep0 = 0, rep1 = 0, rep2 = 0, rep3 = 0;
		int len;
		long nowPos64 = 0;
		byte prevByte = 0;
		while (outSize < 0 || nowPos64 < outSize) {
			int posState = (int) nowPos64 & posMask;
			if (rangeDecoder.decodeBit(isMatch, (state << 4) + posState) == 0) {
				LiteralDecoder.LiteralSubDecoder subCoder = literalDecoder
						.getSubCoder((int) nowPos64, prevByte);
				// After a match, the literal is decoded against the byte at distance rep0.
				if (!LzmaState.isCharState(state))
					prevByte = subCoder.decodeMatched(rangeDecoder, outWindow
							.peekByte(rep0));
				else
					prevByte = subCoder.decodeNormal(rangeDecoder);
				outWindow.writeByte(prevByte);
				state = LzmaState.updateChar(state);
				nowPos64++;
			} else {
				if (rangeDecoder.decodeBit(isRep, state) == 1) {
					len = 0;
					// A rep0 that has a zero isRep0Long bit is a one-byte short rep, and it leaves
					// the rep history alone.
					if (rangeDecoder.decodeBit(isRepG0, state) == 0) {
						if (rangeDecoder.decodeBit(isRep0Long, (state << 4)
								+ posState) == 0) {
							state = LzmaState.updateShortRep(state);
							len = 1;
						}
					} else {
						int distance;
						if (rangeDecoder.decodeBit(isRepG1, state) == 0) {
							distance = rep1;
						} else {
							if (rangeDecoder.decodeBit(isRepG2, state) == 0)
								distance = rep2;
							else {
								distance = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						rep1 = rep0;
						rep0 = distance;
					}
					// len stays 0 here unless a short rep set it, so every other rep reads its
					// length.
					if (len == 0) {
						len = repLenDecoder.decodeLength(rangeDecoder, posState)
								+ 2;
						state = LzmaState.updateRep(state);
					}
				} else {
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					len = 2
							+ lenDecoder.decodeLength(rangeDecoder, posState);
					state = LzmaState.updateMatch(state);
					int posSlot = posSlotDecoder[LzmaState.getLenToPosState(len)]
							.decode(rangeDecoder);
					// From slot 4 upward the distance is (2 or 3) shifted by the direct bits; slot
					// 9, for example, gives 3 << 3 = 24 plus 3 decoded bits.
					if (posSlot >= 4) {
						int numDirectBits = (posSlot >> 1) - 1;
						rep0 = ((2 | (posSlot & 1)) << numDirectBits);
						if (posSlot < 14)
							rep0 += BitTreeDecoder.reverseDecodeModels(posDecoders,
									rep0 - posSlot - 1, rangeDecoder,
									numDirectBits);
						else {
							rep0 += (rangeDecoder.decodeDirectBits(numDirectBits
									- 4) << 4);
							rep0 += alignDecoder.reverseDecode(rangeDecoder);
							if (rep0 < 0) {
								// -1 marks the end of the stream
								if (rep0 == -1)
									break;
								return false;
							}
						}
					} else
						rep0 = posSlot;
				}
				// The distance has to point inside both the bytes written so far and the window,
				// or the stream counts as corrupt.
				if (rep0 >= nowPos64 || rep0 >= windowSize)
					return false;
				// A match may run past outSize; the loop stops only when it reaches the end of the
				// outer loop.
				outWindow.copyMatch(rep0, len);
				nowPos64 += len;
				prevByte = outWindow.peekByte(0);
			}
		}
		outWindow.flushBuffer();
		outWindow.close();
		rangeDecoder.releaseStream();
		return true;
	}

	boolean setDictionarySize(int dictionarySize) {
		if (dictionarySize < 0)
			return false;
		if (this.dictSize != dictionarySize) {
			this.dictSize = dictionarySize;
			// Reallocation happens only when the size changes, and the buffer always holds at
			// least 4096 bytes.
			windowSize = Math.max(this.dictSize, 1);
			outWindow.reset(Math.max(windowSize, 4096));
		}
		return true;
	}

	boolean setLiteralProperties(int lc, int lp, int pb) {
		// Negative values cannot occur here, because the header decoding produces only
		// non-negative ones.
		if (lc > 8 || lp > 4 || pb > 4)
			return false;
		literalDecoder.configure(lp, lc);
		int numPosStates = 1 << pb;
		lenDecoder.setPosStates(numPosStates);
		repLenDecoder.setPosStates(numPosStates);
		posMask = numPosStates - 1;
		return true;
	}

	// first byte packs lc, lp and pb; the next four hold the dictionary size, low byte first
	public boolean setPropertiesFromHeader(byte[] properties) {
		if (properties.length < 5)
			return false;
		int val = properties[0] & 0xFF;
		// The packed byte is (pb*5 + lp)*9 + lc; for example 0x5D = 93 gives lc=3, lp=0, pb=2.
		int lc = val % 9;
		int remainder = val / 9;
		int lp = remainder % 5;
		int pb = remainder / 5;
		int dictionarySize = 0;
		for (int i = 0; i < 4; i++)
			dictionarySize += (properties[1 + i] & 0xFF) << (i * 8);
		if (!setLiteralProperties(lc, lp, pb))
			return false;
		return setDictionarySize(dictionarySize);
	}

	/**
	 * All probability models go back to their initial values before each stream; the range decoder
	 * init reads the first bytes of the stream.
	 */
	void resetState() throws IOException {
		outWindow.discard(false);

		RangeDecoder.initBitModels(isMatch);
		RangeDecoder.initBitModels(isRep0Long);
		RangeDecoder.initBitModels(isRep);
		RangeDecoder.initBitModels(isRepG0);
		RangeDecoder.initBitModels(isRepG1);
		RangeDecoder.initBitModels(isRepG2);
		RangeDecoder.initBitModels(posDecoders);

		literalDecoder.resetCoders();

		for (int i = 0; i < 4; i++)
			this.posSlotDecoder[i].init();

		lenDecoder.resetLengthCoders();
		repLenDecoder.resetLengthCoders();
		alignDecoder.init();
		rangeDecoder.init();
	}
}
