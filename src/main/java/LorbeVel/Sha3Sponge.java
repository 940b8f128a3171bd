package LorbeVel;

/**
 * Keccak sponge for SHA3-256, SHA3-512 and a SHAKE variant. rate is in bytes and must be a
 * multiple of 8 and no more than 168, the block size.
 */
class Sha3Sponge
{
	private static final long[] ROUND_CONSTANTS;
	private static final int[] ROTATION_OFFSETS;

	static
	{
		ROUND_CONSTANTS = new long[]
		{
			0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
			0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
			0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
			0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
			0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
			0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
		};
		ROTATION_OFFSETS = new int[]
		{
			0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43, 25, 39, 41, 45, 15, 21, 8, 18, 2, 61, 56, 14
		};
	}

	final long[] state;
	final byte[] block;
	int rate;
	int blockPos;
	boolean finished;

	public Sha3Sponge()
	{
		state = new long[25];
		block = new byte[168];
	}

	/**
	 * Zeroes the state so one instance can hash again. The block is not cleared, but update and
	 * finish overwrite every byte they later absorb.
	 */
	public void reset(int ra)
	{
		rate = ra;
		blockPos = 0;
		finished = false;
		for (int i = 0; i < state.length; ++i) {
			state[i] = 0;
		}
	}

	public void update(byte[] dat, int ofs, int len)
	{
		int cnt;
		while (len > 0)
		{
			cnt = rate - blockPos;
			if (cnt > len)
				cnt = len;
			System.arraycopy(dat, ofs, block, blockPos, cnt);
			blockPos += cnt;
			ofs += cnt;
			len -= cnt;
			// A full block is absorbed and permuted right away, so blockPos stays below rate
			// between calls.
			if (blockPos == rate)
			{
				absorbBlock(rate);
				permute();
				blockPos = 0;
			}
		}
	}

	/**
	 * Pads with the domain byte, zeros and a final 0x80 bit. When only one byte is free, both
	 * markers fall on the same byte. After this the first rate bytes of output sit in block.
	 */
	public void finish(byte domain_suffix)
	{
		block[blockPos++] = domain_suffix;
		while (blockPos < rate) {
			block[blockPos++] = 0;
		}
		// Uses XOR so that it combines with the domain byte when both are in the last position.
		block[rate - 1] ^= 0x80;
		absorbBlock(rate);
		permute();
		squeezeBlock(rate);
		blockPos = 0;
		finished = true;
	}

	/**
	 * Squeezing continues from blockPos, and the state is permuted again each time a rate-sized
	 * block runs out.
	 */
	public void squeeze(byte[] dat2, int ofs2, int len2)
	{
		int cnt2;
		int done = 0;
		while (done < len2)
		{
			if (blockPos == rate)
			{
				permute();
				squeezeBlock(rate);
				blockPos = 0;
			}
			cnt2 = rate - blockPos;
			if (cnt2 > len2 - done)
				cnt2 = len2 - done;
			System.arraycopy(block, blockPos, dat2, ofs2 + done, cnt2);
			blockPos += cnt2;
			done += cnt2;
		}
	}

	private void absorbBlock(int ra)
	{
		int cnt = ra >>> 3;
		for (int i = 0; i < cnt; ++i) {
			state[i] ^= BytePacking.readLong(block, i << 3);
		}
	}

	private void squeezeBlock(int ra)
	{
		int cnt = ra >>> 3;
		for (int i = 0; i < cnt; ++i) {
			BytePacking.writeLong(state[i], block, i << 3);
		}
	}

	private void permute()
	{
		long[] A = state;
		long[] C = new long[5];
		long[] D2 = new long[5];
		long[] B2 = new long[25];
		int r;
		int i;
		for (r = 0; r < 24; ++r)
		{
			for (i = 0; i < 5; ++i) {
				C[i] = A[i] ^ A[i+5] ^ A[i+10] ^ A[i+15] ^ A[i+20];
			}
			for (i = 0; i < 5; ++i) {
				D2[i] = C[(i+4) % 5] ^ (C[(i+1) % 5] << 1 | C[(i+1) % 5] >>> 63);
			}
			for (i = 0; i < 5; ++i)
			{
				for (int j = 0; j < 5; ++j) {
					A[i*5+j] ^= D2[j];
				}
			}
			int x;
			int y;
			for (x = 0; x < 5; ++x)
			{
				for (y = 0; y < 5; ++y)
				{
					int idx = x*5+y;
					int nx = x;
					int ny = (2*y + 3*x) % 5;
					// State lanes are indexed here as x*5+y, and the rotation table uses that same
					// layout.
					B2[ny*5+nx] = A[idx] << ROTATION_OFFSETS[idx] | A[idx] >>> (64-ROTATION_OFFSETS[idx]);
				}
			}
			for (x = 0; x < 5; ++x)
			{
				for (y = 0; y < 5; ++y) {
					A[x*5+y] = B2[x*5+y] ^ (~B2[x*5+((y+1) % 5)] & B2[x*5+((y+2) % 5)]);
				}
			}
			A[0] ^= ROUND_CONSTANTS[r];
		}
	}

	public static void shakeDigest(byte[] out, int outOffset, int outlen, byte[] in, int inOffset, int inLen)
	{
		Sha3Sponge transform = new Sha3Sponge();
		// A rate of 136 bytes with domain byte 0x1F matches SHAKE256. Output of any length is
		// squeezed.
		transform.reset(136);
		transform.update(in, inOffset, inLen);
		transform.finish((byte) 0x1F);
		transform.squeeze(out, outOffset, outlen);
	}

	public static void sha3256(byte[] out, byte[] in, int inOffset, int inLen)
	{
		if (out.length < 32)
			throw new IllegalArgumentException("sha3_256 output buffer too small");
		Sha3Sponge transform = new Sha3Sponge();
		transform.reset(136);
		transform.update(in, inOffset, inLen);
		transform.finish((byte) 0x06);
		// Only one block is squeezed, so outputs up to the rate are read straight from block. 32
		// bytes fit in 136 and 64 bytes fit in 72.
		System.arraycopy(transform.block, 0, out, 0, 32);
	}

	public static void sha3512(byte[] out, byte[] in, int inOffset, int inLen)
	{
		if (out.length < 64)
			throw new IllegalArgumentException("sha3_512 output buffer too small");
		Sha3Sponge transform = new Sha3Sponge();
		transform.reset(72);
		transform.update(in, inOffset, inLen);
		transform.finish((byte) 0x06);
		System.arraycopy(transform.block, 0, out, 0, 64);
	}
}
