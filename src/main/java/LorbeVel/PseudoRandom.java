package LorbeVel;

/**
 * Keyed byte stream generator.
 */
class PseudoRandom {

    /**
     * Generator state.
     */
    private int state = 0, sum = 0, mix = 0;

    public PseudoRandom() {
    }

    public PseudoRandom(byte s[]) {
        reseed(s);
    }

    /**
     * Resets the state and mixes in the given key bytes.
     */
    public void reseed(byte s[]) {
        // Fixed starting state, so the same key bytes always produce the same stream.
        state = 0x12345678;
        sum = 0x23456789;
        mix = 0x34567890;
        updateAll(s);
    }

    /**
     * Returns the stream byte for the current state.
     *
     * @return a stream byte
     */
    public byte nextByte() {
        // Setting bit 1 keeps tmp at 2 or more, so the product is never zero; the byte is taken
        // from bits 8 to 15.
        int tmp = mix & 0xFFFF | 2;
        return (byte) ((tmp * (tmp ^ 1)) >> 8);
    }

    /**
     * Update the generator with the given byte.
     *
     * @param val the input value to update the state with.
     */
    public void update(byte val) {
        state = ByteMixer.mix(state, val);

        sum += state & 0xFF;
        // A linear congruential step; int overflow wraps as intended.
        sum = sum * 134775813 + 1;

        mix = ByteMixer.mix(mix, (byte) (sum >> 24));
    }

    /**
     * Updates the generator with the given byte array.
     *
     * @param s the input byte array to update the state with.
     */
    public void updateAll(byte[] s) {
        for (int i = 0; i < s.length; i++) {
            update(s[i]);
        }
    }
}
