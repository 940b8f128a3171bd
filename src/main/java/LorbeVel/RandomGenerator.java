package LorbeVel;

/**
 * Word generator keeping a 256-word state and a 256-word output buffer, refilled a whole batch at
 * a time.
 */
public class RandomGenerator {
	
	private int results[];
	private int memory[] = new int[256];

	private int remaining;
	private int accumulatorA;
	private int accumulatorB;
	private int generation;

	public RandomGenerator() {
		results = new int[256];
		mix(false);
	}	

	public int nextInt() {
		// The counter runs down from 255 to 0; words are handed out from the end of the buffer
		// toward the start.
		if(remaining-- == 0) {
			refill();
			remaining = 0x000000ff;
		}

		return results[remaining];
	}

	public void setSeed(final int seeds[]) {
		// Reseeding resets all state; seeds beyond 256 are ignored and a shorter array leaves the
		// remaining slots zero.
		memory = new int[256];
		results = new int[256];
		accumulatorA = accumulatorB = generation = 0;
		System.arraycopy(seeds, 0, results, 0,
		    results.length < seeds.length ? results.length : seeds.length);
		mix(true);
	}
	
	private void mix(final boolean use_seed) {

		// 0x9e3779b9 == -1640531527
		int a, b, c, d, e, f, g, h;
		// All eight mixers start from the same constant and go through four scrambling rounds
		// before touching state.
		a = b = c = d = e = f = g = h = 0x9e3779b9;

		for(int i=0;i<4;++i) {
			c = c ^ d << 11;
			f = f + c;

			d = d + e;
			d = d ^ e >>> 2;

			g = g + d;
			e = e + f;
			e = e ^ f << 8;

			h = h + e;
			f = f + g;
			f = f ^ g >>> 16;

			a = a + f;
			g = g + h;
			g = g ^ h << 10;

			b = b + g;
			h = h + a;
			h = h ^ a >>> 4;

			c = c + h;
			a = a + b;
			a = a ^ b << 8;

			d = d + a;
			b = b + c;
			b = b ^ c >>> 9;

			e = e + b;
			c = c + d;
		}

		// With a seed the state is mixed in two passes, so every seed word affects every memory
		// word; otherwise memory comes from the constant alone and each instance yields the same
		// sequence.
		if(use_seed) {
			for(int i = 0;i < 256; i += 8) {
				c = c + results[i];
				d = d + results[i + 1];
				e = e + results[i + 2];
				f = f + results[i + 3];
				g = g + results[i + 4];
				h = h + results[i + 5];
				a = a + results[i + 6];
				b = b + results[i + 7];

				c = c ^ d << 11;
				f = f + c;

				d = d + e;
				d = d ^ e >>> 2;

				g = g + d;
				e = e + f;
				e = e ^ f << 8;

				h = h + e;
				f = f + g;
				f = f ^ g >>> 16;

				a = a + f;
				g = g + h;
				g = g ^ h << 10;

				b = b + g;
				h = h + a;
				h = h ^ a >>> 4;

				c = c + h;
				a = a + b;
				a = a ^ b << 8;

				d = d + a;
				b = b + c;
				b = b ^ c >>> 9;

				e = e + b;
				c = c + d;

				memory[i] = c;
				memory[i + 1] = d;
				memory[i + 2] = e;
				memory[i + 3] = f;
				memory[i + 4] = g;
				memory[i + 5] = h;
				memory[i + 6] = a;
				memory[i + 7] = b;
			}

			// do a second pass to make all seeds affect all mem
			for (int i = 0;i < 256;i += 8) {
				c = c + memory[i];
				d = d + memory[i + 1];
				e = e + memory[i + 2];
				f = f + memory[i + 3];
				g = g + memory[i + 4];
				h = h + memory[i + 5];
				a = a + memory[i + 6];
				b = b + memory[i + 7];

				c = c ^ d << 11;
				f = f + c;

				d = d + e;
				d = d ^ e >>> 2;

				g = g + d;
				e = e + f;
				e = e ^ f << 8	;

				h = h + e;
				f = f + g;
				f = f ^ g >>> 16;

				a = a + f;
				g = g + h;
				g = g ^ h << 10;

				b = b + g;
				h = h + a;
				h = h ^ a >>> 4;

				c = c + h;
				a = a + b;
				a = a ^ b << 8;

				d = d + a;
				b = b + c;
				b = b ^ c >>> 9;

				e = e + b;
				c = c + d;

				memory[i] = c;
				memory[i + 1] = d;
				memory[i + 2] = e;
				memory[i + 3] = f;
				memory[i + 4] = g;
				memory[i + 5] = h;
				memory[i + 6] = a;
				memory[i + 7] = b;
			}
		} else {
			// fill in mem[] with messy stuff
			for(int i = 0;i<256;i+=8) {
				c = c ^ d << 11;
				f = f + c;

				d = d + e;
				d = d ^ e >>> 2;

				g = g + d;
				e = e + f;
				e = e ^ f << 8;

				h = h + e;
				f = f + g;
				f = f ^ g >>> 16;

				a = a + f;
				g = g + h;
				g = g ^ h << 10;

				b = b + g;
				h = h + a;
				h = h ^ a >>> 4;

				c = c + h;
				a = a + b;
				a = a ^ b << 8;

				d = d + a;
				b = b + c;
				b = b ^ c >>> 9;

				e = e + b;
				c = c + d;

				memory[i] = c;
				memory[i + 1] = d;
				memory[i + 2] = e;
				memory[i + 3] = f;
				memory[i + 4] = g;
				memory[i + 5] = h;
				memory[i + 6] = a;
				memory[i + 7] = b;
			}
		}
		refill();
		// 256 makes the first nextInt() take index 255 of the batch just produced, without a
		// further refill.
		remaining = 256;
	}

	private void refill() {
		// 1020 keeps bits 2..9; shifting right by 2 gives an index 0..255 into memory.
		final int MASK_VALUE = 1024-4;
		
		int x, y;
		generation++;
		accumulatorB = accumulatorB + generation;
		
		// First half: positions 0..127 pair with memory 128..255; the second loop below pairs
		// 128..255 with 0..127.
		int pos = 0,m = 0; for(;pos < 128;) {
			x = memory[pos];
			accumulatorA = accumulatorA ^ accumulatorA << 13;
			accumulatorA = accumulatorA + memory[m+128];
			m++;
			y = memory[(x & MASK_VALUE) >>> 2] + accumulatorA + accumulatorB;
			memory[pos] = y;
			// The second lookup takes bits 10..17 of y as its index.
			accumulatorB = memory[(y >>> 8 & MASK_VALUE) >>> 2] + x;
			results[pos++] = accumulatorB; 

			x = memory[pos];
			accumulatorA = accumulatorA ^ accumulatorA >>> 6;
			accumulatorA = accumulatorA + memory[m + 128];m++;
			y = memory[(x & MASK_VALUE) >>> 2] + accumulatorA + accumulatorB;
			memory[pos] = y;
			accumulatorB = memory[(y >>> 8 & MASK_VALUE) >>> 2] + x;
			results[pos++] = accumulatorB;
			
			x = memory[pos];
			accumulatorA = accumulatorA ^ accumulatorA << 2;
			accumulatorA = accumulatorA + memory[m + 128];
			m++;
			y = memory[(x & MASK_VALUE) >>> 2] + accumulatorA + accumulatorB;
			memory[pos] = y;
			accumulatorB = memory[(y >>> 8 & MASK_VALUE) >>> 2] + x;
			results[pos++] = accumulatorB; 
			
			x = memory[pos];
			accumulatorA = accumulatorA ^ accumulatorA >>> 16;
			accumulatorA = accumulatorA + memory[m + 128];
			m++; 
			y = memory[(x & MASK_VALUE) >>> 2] + accumulatorA + accumulatorB;
			memory[pos] = y;
			accumulatorB = memory[(y >>> 8 & MASK_VALUE) >>> 2] + x;
			results[pos++] = accumulatorB;
		}

		for(int i = 0;i<128;) {
			x = memory[pos];
			accumulatorA = accumulatorA ^ accumulatorA << 13;
			accumulatorA = accumulatorA + memory[i]; i++;
			y = memory[(x & MASK_VALUE) >>> 2] + accumulatorA + accumulatorB;
			memory[pos] = y;
			accumulatorB = memory[(y >>> 8 & MASK_VALUE) >>> 2] + x;
			results[pos++] = accumulatorB;

			x = memory[pos];
			accumulatorA = accumulatorA ^ accumulatorA >>> 6;
			accumulatorA = accumulatorA + memory[i]; i++;
			y = memory[(x & MASK_VALUE) >>> 2] + accumulatorA + accumulatorB;
			memory[pos] = y;
			accumulatorB = memory[(y >>> 8 & MASK_VALUE) >>> 2] + x;
			results[pos++] = accumulatorB;

			x = memory[pos];
			accumulatorA = accumulatorA ^ accumulatorA << 2;
			accumulatorA = accumulatorA + memory[i]; i++;
			y = memory[(x & MASK_VALUE) >>> 2] + accumulatorA + accumulatorB;
			memory[pos] = y;
			accumulatorB = memory[(y >>> 8 & MASK_VALUE) >>> 2] + x;
			results[pos++] = accumulatorB; 

			x = memory[pos];
			accumulatorA = accumulatorA ^ accumulatorA >>> 16;
			accumulatorA = accumulatorA + memory[i]; i++;
			y = memory[(x & MASK_VALUE) >>> 2] + accumulatorA + accumulatorB;
			memory[pos] = y;
			accumulatorB = memory[(y >>> 8 & MASK_VALUE) >>> 2] + x;
			results[pos++] = accumulatorB;
		}
	}
}
