package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Encodes and hashes byte data: a mode (or format) of 1 Base64, 2 URL percent-encoding, 3 hex;
 * process(2) encodes the input, process(1) decodes it; compute hashes it with the algorithm set
 * (1 MD5, 2 SHA-1, 3 SHA-256, 4 SHA-384, 5 SHA-512). Data can also be fed in pieces with
 * append/update and read back encoded with finish.
 */
class DigestEngine {
  private final Object owner;
  private final Object context;
  private int mode = 1;
  private int algorithm = 1;
  private int lineLength;
  private int iterations = 1;
  private int phase;
  private boolean trailing = true;
  private boolean enabled;
  private byte[] input = new byte[0];
  private byte[] output = new byte[0];
  private byte[] hashValue = new byte[0];
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  DigestEngine(Object owner, Object context) {
    this.owner = owner;
    this.context = context;
  }

  /** SHA-1 of data in one step (last: the data is complete). */
  static byte[] hash(byte[] data, boolean last) {
    return CryptoUtil.digest("SHA1", data);
  }

  /** The byte written as two hex digits at b[k], b[k+1]. */
  static byte hexToByte(byte[] b, int k) {
    return (byte) ((Character.digit(b[k], 16) << 4) | Character.digit(b[k + 1], 16));
  }

  void setMode(int mode) { this.mode = mode; }
  void setFormat(int format) { setMode(format); }
  void setAlgorithm(int algorithm) { this.algorithm = algorithm; }
  void setLineLength(int lineLength) { this.lineLength = lineLength; }
  void setIterations(int iterations) { this.iterations = Math.max(1, iterations); }
  void setPhase(int phase) { this.phase = phase; }
  void setTrailing(boolean trailing) { this.trailing = trailing; }
  void setEnabled(boolean enabled) { this.enabled = enabled; }
  void setInput(byte[] input) { this.input = input == null ? new byte[0] : input; }
  byte[] getOutput() { return this.output; }
  byte[] getHashValue() { return this.hashValue; }

  /** 2 encodes the input into the output, 1 decodes it. */
  void process(int operation) throws SshException {
    try {
      this.output = operation == 1 ? decode(this.input) : encode(this.input);
    } catch (IllegalArgumentException e) {
      throw new SshException(e.getMessage());
    }
  }

  /** Hashes the input with the algorithm set (repeated iterations times). */
  void compute(int operation) throws SshException {
    String name;
    switch (this.algorithm) {
      case 2: name = "SHA-1"; break;
      case 3: name = "SHA-256"; break;
      case 4: name = "SHA-384"; break;
      case 5: name = "SHA-512"; break;
      default: name = "MD5"; break;
    }
    try {
      MessageDigest md = MessageDigest.getInstance(name);
      byte[] h = this.input;
      for (int i = 0; i < this.iterations; i++) h = md.digest(h);
      this.hashValue = h;
    } catch (Exception e) {
      throw new SshException(e.getMessage());
    }
  }

  void append(byte[] data) {
    this.buffer.write(data, 0, data.length);
  }

  void update(byte[] data) {
    append(data);
  }

  /** The data appended so far, as an HMAC key (hashed with MD5 when longer than a block); clears it. */
  byte[] getDigest() {
    byte[] d = this.buffer.toByteArray();
    this.buffer.reset();
    return d.length > 64 ? CryptoUtil.digest("MD5", d) : d;
  }

  /** The data appended so far, encoded in the current mode; clears it. */
  byte[] finish() {
    byte[] d = this.buffer.toByteArray();
    this.buffer.reset();
    this.output = encode(d);
    return this.output;
  }

  private byte[] encode(byte[] data) {
    byte[] out;
    switch (this.mode) {
      case 2: out = urlEncode(data); break;
      case 3: out = hex(data); break;
      default:
        out = this.lineLength > 0 && this.lineLength < 65535
            ? Base64.getMimeEncoder(Math.max(4, this.lineLength / 4 * 4), new byte[] { 13, 10 }).encode(data)
            : Base64.getEncoder().encode(data);
        break;
    }
    if (this.trailing && this.mode == 1 && this.lineLength > 0 && this.lineLength < 65535 && out.length > 0) {
      byte[] t = java.util.Arrays.copyOf(out, out.length + 2);
      t[out.length] = 13;
      t[out.length + 1] = 10;
      out = t;
    }
    return out;
  }

  private byte[] decode(byte[] data) {
    switch (this.mode) {
      case 2: {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
          if (data[i] == '%' && i + 2 < data.length) {
            o.write(hexToByte(data, i + 1));
            i += 2;
          } else o.write(data[i] == '+' ? ' ' : data[i]);
        }
        return o.toByteArray();
      }
      case 3: {
        byte[] out = new byte[data.length / 2];
        for (int i = 0; i < out.length; i++) out[i] = hexToByte(data, i * 2);
        return out;
      }
      default:
        return Base64.getMimeDecoder().decode(data);
    }
  }

  private static byte[] urlEncode(byte[] data) {
    StringBuilder sb = new StringBuilder();
    for (byte b : data) {
      int c = b & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~')
        sb.append((char) c);
      else
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
    }
    return sb.toString().getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] hex(byte[] data) {
    StringBuilder sb = new StringBuilder();
    for (byte b : data) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
    return sb.toString().getBytes(StandardCharsets.US_ASCII);
  }
}
