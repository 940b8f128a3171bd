package LorbeVel;

/**
 * The compression switch of an RNIF message (RnifSettings).
 */
class MessageCompressor {
    private boolean enabled;

    MessageCompressor(Object config) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void reset() {
        enabled = false;
    }
}
