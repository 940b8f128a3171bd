package LorbeVel;

class RunLengthEncoder extends SymbolTable {

	byte[] encoded;
	int[] offsets;
	int[] lengths;
	int count = 0;

	public RunLengthEncoder(int minimumMatch, int maximumMatch) {
		super(minimumMatch, maximumMatch);
		count = 0;
	}

	private int countRun(int symbol, int start, int limit) {
		int run = 0;
		// Counts at most limit repeats of symbol from start, stopping at the end of input.
		while (start < input.length && run < limit && input[start++] == symbol) {
			run += 1;
		}
		return run;
	}

	public void encode() {
		encoded = new byte[input.length];
		offsets = new int[input.length];
		lengths = new int[input.length];
		int i = 0;
		while (i < input.length) {
			if (input[i] == 0) {
				// Zero runs longer than 138 are split across several codes.
				int run = 1 + countRun(0, i + 1, 137);
				// Trailing zeros are not written; only an all-zero input keeps a single 0 code.
				if (i + run == input.length) {
					if (count == 0) {
						encoded[count++] = 0;
					}
					break;
				}
				// Runs of 11 to 138 zeros use code 18 with 7 extra bits; 3 to 10 use code 17 with
				// 3 extra bits.
				if (run >= 11) {
					lengths[count] = 7;
					offsets[count] = run - 11;
					encoded[count++] = 18;
					i += run;
				} else if (run >= 3) {
					lengths[count] = 3;
					offsets[count] = run - 3;
					encoded[count++] = 17;
					i += run;
				} else {
					encoded[count++] = 0;
					i += 1;
				}
			} else {
				// A symbol is written once, then repeats of 3 to 6 more use code 16 with 2 extra
				// bits.
				int run = 1 + countRun(input[i], i + 1, 6);
				encoded[count++] = input[i];
				i += 1;
				if (run >= 4) {
					offsets[count] = (byte) (run - 4);
					lengths[count] = 2;
					encoded[count++] = 16;
					i += run - 1;
				}
			}
		}
	}

	public void writeTo(BitOutputBuffer bitBuffer, SymbolTable table) {
		table.writeHeader(bitBuffer);
		for (int i = 0; i < count; i++) {
			table.writeSymbol(encoded[i]);
			// Codes above 15 are followed by their extra bits.
			if (encoded[i] > 15) {
				bitBuffer.writeBits(offsets[i], lengths[i]);
			}
		}
	}

	public void countFrequencies(SymbolTable table) {
		for (int i = 0; i < count; i++) {
			table.frequencies[encoded[i]] += 1;
		}
	}

}
