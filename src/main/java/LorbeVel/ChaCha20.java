package LorbeVel;

/**
 * ChaCha20 stream cipher; the keystream position carries across calls, so data split over several
 * update or process calls matches one call over the joined data.
 */
public class ChaCha20 {
  // the sigma constants "expand 32-byte k", as little-endian uint32_t values
  private static final int[] SIGMA = { 0x61707865, 0x3320646e, 0x79622d32,
      0x6b206574 };

  private int[] state = new int[16];
  private int[] workingState = new int[16];
  private byte[] buffer = new byte[64];
  private int position = 0;
  private long counter = 0;
  private int counterMode = 0;
  private boolean longCounter = false;
  private int rounds = 20;

  public ChaCha20() {
    reset();
  }

  public void reset() {
    for (int i = 0; i < 16; i++) {
      state[i] = workingState[i] = 0;
    }
    for (int i = 0; i < 64; i++) {
      buffer[i] = 0;
    }
    position = 0;
    counter = 0;
  }

  /**
   * The key must be at least 32 bytes. With counterMode 0 the nonce is 12 or 8 bytes; any other
   * length leaves words 12 to 15 unchanged. Non-zero counterMode needs a 24-byte nonce and derives
   * a subkey first.
   */
  public void init(byte[] key, byte[] nonce, long count, int counterMode) {
    setupState(state, key, nonce, count, counterMode);
    this.counterMode = counterMode;
    longCounter = counterMode == 0 && nonce.length == 8;
    position = 0;
  }

  /** As {@link #init(byte[], byte[], long, int)}, with 8, 12 or 20 rounds per block. */
  public void init(byte[] key, byte[] nonce, long count, int rounds, int counterMode) {
    init(key, nonce, count, counterMode);
    this.rounds = rounds;
  }

  public void update(byte[] in) throws InvalidInputException {
    // Encrypts in place; a new block is generated whenever the running position reaches a multiple
    // of 64.
    xorKeystream(rounds, in, state, workingState, buffer, position, longCounter);
    position += in.length;
    // Keeps the offset inside the current 64-byte block, e.g. 10 + 70 = 80 gives 16.
    position %= 64;
  }

  public void process(byte[] in) throws InvalidInputException {
    xorKeystream(rounds, in, state, workingState, buffer, position, longCounter);
    position += in.length;
    position %= 64;
  }

  /**
   * Each loop pass runs one column round and one diagonal round, so rounds = 20 gives ten passes.
   * The result is written to out, and x is left holding the permuted state without the input added
   * back.
   */
  private static void chachaBlock(int rounds, int[] input, int[] x, byte[] out) {
    System.arraycopy(input, 0, x, 0, 16);

    for (int i = rounds; i > 0; i -= 2) {
      x[0x0] = x[0x0] + x[0x4];
      x[0xc] = rotateLeft((x[0xc] ^ x[0x0]), 16);
      x[0x8] = x[0x8] + x[0xc];
      x[0x4] = rotateLeft((x[0x4] ^ x[0x8]), 12);
      x[0x0] = x[0x0] + x[0x4];
      x[0xc] = rotateLeft((x[0xc] ^ x[0x0]), 8);
      x[0x8] = x[0x8] + x[0xc];
      x[0x4] = rotateLeft((x[0x4] ^ x[0x8]), 7);

      x[0x1] = x[0x1] + x[0x5];
      x[0xd] = rotateLeft((x[0xd] ^ x[0x1]), 16);
      x[0x9] = x[0x9] + x[0xd];
      x[0x5] = rotateLeft((x[0x5] ^ x[0x9]), 12);
      x[0x1] = x[0x1] + x[0x5];
      x[0xd] = rotateLeft((x[0xd] ^ x[0x1]), 8);
      x[0x9] = x[0x9] + x[0xd];
      x[0x5] = rotateLeft((x[0x5] ^ x[0x9]), 7);

      x[0x2] = x[0x2] + x[0x6];
      x[0xe] = rotateLeft((x[0xe] ^ x[0x2]), 16);
      x[0xa] = x[0xa] + x[0xe];
      x[0x6] = rotateLeft((x[0x6] ^ x[0xa]), 12);
      x[0x2] = x[0x2] + x[0x6];
      x[0xe] = rotateLeft((x[0xe] ^ x[0x2]), 8);
      x[0xa] = x[0xa] + x[0xe];
      x[0x6] = rotateLeft((x[0x6] ^ x[0xa]), 7);

      x[0x3] = x[0x3] + x[0x7];
      x[0xf] = rotateLeft((x[0xf] ^ x[0x3]), 16);
      x[0xb] = x[0xb] + x[0xf];
      x[0x7] = rotateLeft((x[0x7] ^ x[0xb]), 12);
      x[0x3] = x[0x3] + x[0x7];
      x[0xf] = rotateLeft((x[0xf] ^ x[0x3]), 8);
      x[0xb] = x[0xb] + x[0xf];
      x[0x7] = rotateLeft((x[0x7] ^ x[0xb]), 7);

      x[0x0] = x[0x0] + x[0x5];
      x[0xf] = rotateLeft((x[0xf] ^ x[0x0]), 16);
      x[0xa] = x[0xa] + x[0xf];
      x[0x5] = rotateLeft((x[0x5] ^ x[0xa]), 12);
      x[0x0] = x[0x0] + x[0x5];
      x[0xf] = rotateLeft((x[0xf] ^ x[0x0]), 8);
      x[0xa] = x[0xa] + x[0xf];
      x[0x5] = rotateLeft((x[0x5] ^ x[0xa]), 7);

      x[0x1] = x[0x1] + x[0x6];
      x[0xc] = rotateLeft((x[0xc] ^ x[0x1]), 16);
      x[0xb] = x[0xb] + x[0xc];
      x[0x6] = rotateLeft((x[0x6] ^ x[0xb]), 12);
      x[0x1] = x[0x1] + x[0x6];
      x[0xc] = rotateLeft((x[0xc] ^ x[0x1]), 8);
      x[0xb] = x[0xb] + x[0xc];
      x[0x6] = rotateLeft((x[0x6] ^ x[0xb]), 7);

      x[0x2] = x[0x2] + x[0x7];
      x[0xd] = rotateLeft((x[0xd] ^ x[0x2]), 16);
      x[0x8] = x[0x8] + x[0xd];
      x[0x7] = rotateLeft((x[0x7] ^ x[0x8]), 12);
      x[0x2] = x[0x2] + x[0x7];
      x[0xd] = rotateLeft((x[0xd] ^ x[0x2]), 8);
      x[0x8] = x[0x8] + x[0xd];
      x[0x7] = rotateLeft((x[0x7] ^ x[0x8]), 7);

      x[0x3] = x[0x3] + x[0x4];
      x[0xe] = rotateLeft((x[0xe] ^ x[0x3]), 16);
      x[0x9] = x[0x9] + x[0xe];
      x[0x4] = rotateLeft((x[0x4] ^ x[0x9]), 12);
      x[0x3] = x[0x3] + x[0x4];
      x[0xe] = rotateLeft((x[0xe] ^ x[0x3]), 8);
      x[0x9] = x[0x9] + x[0xe];
      x[0x4] = rotateLeft((x[0x4] ^ x[0x9]), 7);
    }

    for (int i = 0; i < 16; i++) {
      // Adding the input words back makes the block a one-way function of the state.
      writeLittleEndian(x[i] + input[i], out, i * 4);
    }
  }

  private static int readLittleEndian(byte[] in, int inOff) {
    return in[inOff] & 0xff | (in[inOff + 1] << 8) & 0xff00
        | (in[inOff + 2] << 16) & 0xff0000 | (in[inOff + 3] << 24)
            & 0xff000000;
  }

  public static void writeLittleEndian(int value, byte[] buffer, int offset) {
    buffer[offset++] = (byte) value;
    buffer[offset++] = (byte) (value >>> 8);
    buffer[offset++] = (byte) (value >>> 16);
    buffer[offset++] = (byte) (value >>> 24);
  };

  private static int rotateLeft(int x, int y) {
    // Java masks shift counts to five bits, so shifting by -y equals shifting by 32 - y.
    return (x << y) | (x >>> -y);
  }

  public static void setupState(int[] state, byte[] keyBytes, byte[] ivBytes,
      long counter, int counterMode) {
    // expand the state to 64 bytes
    System.arraycopy(SIGMA, 0, state, 0, 4);

    state[4] = readLittleEndian(keyBytes, 0);
    state[5] = readLittleEndian(keyBytes, 4);
    state[6] = readLittleEndian(keyBytes, 8);
    state[7] = readLittleEndian(keyBytes, 12);
    state[8] = readLittleEndian(keyBytes, 16);
    state[9] = readLittleEndian(keyBytes, 20);
    state[10] = readLittleEndian(keyBytes, 24);
    state[11] = readLittleEndian(keyBytes, 28);

    if (counterMode == 0) {
      if (ivBytes.length == 12) {
        // A 12-byte nonce leaves one 32-bit counter word; an 8-byte nonce allows a 64-bit counter
        // across words 12 (low half) and 13 (high half).
        state[12] = (int) counter;
        state[13] = readLittleEndian(ivBytes, 0);
        state[14] = readLittleEndian(ivBytes, 4);
        state[15] = readLittleEndian(ivBytes, 8);
      } else if (ivBytes.length == 8) {
        state[12] = (int) counter;
        state[13] = (int) (counter >>> 32);
        state[14] = readLittleEndian(ivBytes, 0);
        state[15] = readLittleEndian(ivBytes, 4);
      }
    } else {
      // The first 16 nonce bytes go through a full 20-round block to derive a subkey.
      state[12] = readLittleEndian(ivBytes, 0);
      state[13] = readLittleEndian(ivBytes, 4);
      state[14] = readLittleEndian(ivBytes, 8);
      state[15] = readLittleEndian(ivBytes, 12);

      int[] working = new int[16];
      byte[] hchacha = new byte[64];
      chachaBlock(20, state, working, hchacha);

      byte[] newKey = new byte[32];

      // The subkey is words 0 to 3 and 12 to 15 of the permuted state, read from working before
      // the input is added back; the offsets i * 4 - 32 place words 12 to 15 at bytes 16 to 28.
      for (int i = 0; i < 4; i++) {
        writeLittleEndian(working[i], newKey, i * 4);
      }

      for (int i = 12; i < 16; i++) {
        writeLittleEndian(working[i], newKey, i * 4 - (16 * 2));
      }

      state[4] = readLittleEndian(newKey, 0);
      state[5] = readLittleEndian(newKey, 4);
      state[6] = readLittleEndian(newKey, 8);
      state[7] = readLittleEndian(newKey, 12);
      state[8] = readLittleEndian(newKey, 16);
      state[9] = readLittleEndian(newKey, 20);
      state[10] = readLittleEndian(newKey, 24);
      state[11] = readLittleEndian(newKey, 28);
      // The remaining 8 nonce bytes form the last two words, and word 13 is reset to zero.
      state[12] = (int) counter;
      state[13] = 0;
      state[14] = readLittleEndian(ivBytes, 16);
      state[15] = readLittleEndian(ivBytes, 20);
    }
  }

  static void xorKeystream(int rounds, byte[] in, int[] state, int[] working,
      byte[] keystream, int pos, boolean longCounter) throws InvalidInputException {
    for (int i = 0; i < in.length; i++) {
      // The block refills when the combined offset wraps to zero, so a call that starts at pos 0
      // always generates a fresh block first.
      int bLen = (i + pos) % 64;
      if (bLen == 0) {
        chachaBlock(rounds, state, working, keystream);
        // Word 12 is incremented, carrying into word 13 for a 64-bit counter; wrapping the whole
        // counter to zero throws instead of reusing keystream. The throw happens after the block is
        // made, so the bytes already XORed stay changed.
        if (++state[12] == 0 && (!longCounter || ++state[13] == 0)) {
          throw new InvalidInputException(
              "The ChaCha counter overflow.");
        }
      }
      in[i] = (byte) (keystream[bLen] ^ in[i]);
    }
  }
}
