package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Computes an HMAC (algorithm 13 SHA-256, 14 SHA-384, 15 SHA-512) over data given at once or in
 * pieces. The key is set with setKey or setInput; with truncation the MAC is cut to half its
 * length; with encodeOutput it is returned as base64 text bytes.
 */
class HmacSigner {
    private final Object owner;
    private final Object context;
    private int algorithm = 13;
    private byte[] key = new byte[0];
    private boolean truncation;
    private boolean encodeOutput;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    HmacSigner(Object owner, Object context) {
        this.owner = owner;
        this.context = context;
    }

    void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    void setKey(byte[] key) {
        this.key = key == null ? new byte[0] : key;
    }

    /** The HMAC key. */
    void setInput(byte[] key) {
        setKey(key);
    }

    void setTruncation(boolean truncation) {
        this.truncation = truncation;
    }

    void setEncodeOutput(boolean encodeOutput) {
        this.encodeOutput = encodeOutput;
    }

    /** Adds data; with last the MAC over all data added is returned (null before). */
    byte[] update(byte[] part, boolean last) {
        if (part != null) this.data.write(part, 0, part.length);
        if (!last) return null;
        byte[] all = this.data.toByteArray();
        this.data.reset();
        return computeMac(all, true);
    }

    /** The MAC of data (plus what was added with update). */
    byte[] computeMac(byte[] input, boolean last) {
        if (this.data.size() > 0) {
            this.data.write(input, 0, input.length);
            input = this.data.toByteArray();
            this.data.reset();
        }
        String name = this.algorithm == 14 ? "HMACSHA384" : this.algorithm == 15 ? "HMACSHA512" : "HMACSHA256";
        byte[] mac = CryptoUtil.hmac(name, this.key, input);
        if (this.truncation) mac = java.util.Arrays.copyOf(mac, mac.length / 2);
        return this.encodeOutput ? Base64.getEncoder().encode(mac) : mac;
    }
}
