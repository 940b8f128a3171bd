package LorbeVel;

import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher component on javax.crypto (AES unless a cipher name is set). Modes: 0 CBC, 1 ECB,
 * 2 OFB, 3 CFB, 4 CTS, 5 8-bit OFB, 6 GCM, 7 8-bit CFB, 8 CTR, 9 XTS (not supported). Paddings, used by
 * CBC and ECB only: 0 PKCS7, 1 zeros, 2 none, 3 ANSI X9.23, 4 ISO 10126. Whole messages go through
 * setInput/updateData and encrypt/decrypt; encryptBlock/decryptBlock run a message in pieces.
 * Settings are read and set as text through config (decryptString): IncludeIV=true puts the IV in
 * front of the cipher text (a random one when none is set) and takes it from there on decrypt.
 */
class PairBase extends ConfigurableProcessor {
	private static final byte[] EMPTY = new byte[0];
	private static final String[] MODES = { "CBC", "ECB", "OFB", "CFB", "CTS", "OFB8", "GCM", "CFB8", "CTR", "XTS" };

	/** True while the owner applies its defaults. */
	public boolean building;

	protected Object listener;
	protected int type;

	private boolean enabled;
	private int mode;
	private String cipherName = "";
	private byte[] iv = EMPTY;
	private byte[] key = EMPTY;
	private byte[] input = EMPTY;
	private byte[] output = EMPTY;
	private byte[] authData = EMPTY;
	private byte[] tag = EMPTY;
	private int tagLength = 128;
	private String textEncoding = "";
	private int padding;
	private boolean flag;
	private boolean booleanFlag;
	private boolean includeIv;

	private Cipher stream;
	private boolean streamDecrypt;
	private long streamCount;
	private byte[] held = EMPTY;

	PairBase(Object listener, Object owner, int type) {
		super(owner);
		this.listener = listener;
		this.type = type;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	public void setMode(int value) {
		if (value < 0 || value >= MODES.length)
			throw new SshException(101, "Invalid cipher mode: " + value);
		this.mode = value;
	}

	public void setCipherMode(int value) {
		setMode(value);
	}

	/** The JCE cipher name; empty means AES. */
	public void setModeName(String value) {
		this.cipherName = value == null ? "" : value;
	}

	public void setIv(byte[] value) {
		this.iv = value == null ? EMPTY : value;
	}

	public void setKey(byte[] value) {
		this.key = value == null ? EMPTY : value;
	}

	/** Appends to the input of the next encrypt/decrypt. */
	public void updateData(byte[] value) {
		if (value != null && value.length > 0)
			this.input = concat(this.input, value);
	}

	public void setInput(byte[] value) {
		this.input = value == null ? EMPTY : value;
	}

	public void setTextEncoding(String value) {
		this.textEncoding = value == null ? "" : value;
	}

	/** The charset of text input and output; UTF-8 unless a text encoding is set. */
	public String getCharset() {
		return textEncoding.length() == 0 ? "UTF-8" : textEncoding;
	}

	/** Sets the input to the text in the current charset. */
	public void setTextValue(String value) {
		this.input = value == null ? EMPTY : StringUtil.getBytes(value, getCharset());
	}

	public void setFlag(boolean value) {
		this.flag = value;
	}

	public void setBooleanFlag(boolean value) {
		this.booleanFlag = value;
	}

	public void setPadding(int value) {
		if (value < 0 || value > 4)
			throw new SshException(101, "Invalid padding: " + value);
		this.padding = value;
	}

	/** Additional authenticated data for GCM; null for none. */
	public void setAuthData(byte[] value) {
		this.authData = value == null ? EMPTY : value;
	}

	/** The GCM tag length in bits. */
	public void setTagLength(int bits) {
		this.tagLength = bits;
	}

	/** The GCM tag to check on decrypt. */
	public void setTag(byte[] value) {
		this.tag = value == null ? EMPTY : value;
	}

	/** The GCM tag made by the last encrypt. */
	public byte[] getTag() {
		return tag;
	}

	public byte[] getOutput() {
		return output;
	}

	/** Encrypts the whole input; for GCM the tag goes to getTag, not into the output. */
	public void encrypt() {
		byte[] out = run(input, true, false);
		if (mode == 6) {
			int n = tagLength / 8;
			tag = Arrays.copyOfRange(out, out.length - n, out.length);
			out = Arrays.copyOf(out, out.length - n);
		}
		output = out;
	}

	/** Decrypts the whole input; for GCM it is checked against the tag set before. */
	public void decrypt() {
		output = run(mode == 6 ? concat(input, tag) : input, false, false);
	}

	/** Applies ("Name=Value") or reads ("Name") a setting. */
	public String decryptString(String setting) {
		return config(setting);
	}

	public byte[] encryptBlock(byte[] buffer, boolean last) {
		return run(buffer, true, !last);
	}

	public byte[] decryptBlock(byte[] buffer, boolean last) {
		return run(buffer, false, !last);
	}

	/** Ends a message run in pieces, or encrypts the input when none is open. */
	public void finishProcess() {
		if (stream != null)
			run(EMPTY, !streamDecrypt, false);
		else
			encrypt();
	}

	@Override
	protected String configure(ParameterToken token) throws SshException {
		if (token.nameEquals("IncludeIV")) {
			if (token.isValueless())
				return includeIv ? "True" : "False";
			includeIv = token.asBoolean();
			return "";
		}
		return super.configure(token);
	}

	/** Drops the input, output and any message in progress; key, IV and settings stay. */
	public void resetState() {
		stream = null;
		streamCount = 0;
		held = EMPTY;
		input = EMPTY;
		output = EMPTY;
	}

	private boolean isPadded() {
		return mode == 0 || mode == 1;
	}

	private Cipher newCipher(boolean encrypt, byte[] iv) throws Exception {
		if (mode == 9)
			throw new SshException(101, "XTS mode is not supported.");
		String alg = cipherName.length() == 0 ? "AES" : cipherName;
		Cipher c = Cipher.getInstance(alg + "/" + MODES[mode] + "/NoPadding");
		SecretKeySpec k = new SecretKeySpec(key, alg);
		int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (mode == 1) {
			c.init(op, k);
		} else if (iv.length == 0) {
			throw new SshException(105, "No IV is set.");
		} else if (mode == 6) {
			c.init(op, k, new GCMParameterSpec(tagLength, iv));
			if (authData.length > 0)
				c.updateAAD(authData);
		} else {
			c.init(op, k, new IvParameterSpec(iv));
		}
		return c;
	}

	/** One piece of a message (more = pieces follow), or the whole message when none is open. */
	private byte[] run(byte[] data, boolean encrypt, boolean more) {
		if (key.length == 0)
			throw new SshException(105, "No key is set.");
		byte[] in = data == null ? EMPTY : data;
		byte[] prefix = EMPTY;
		try {
			if (stream == null || streamDecrypt == encrypt) {
				byte[] messageIv = iv;
				if (includeIv && mode != 1) {
					String alg = cipherName.length() == 0 ? "AES" : cipherName;
					int ivLength = mode == 6 ? 12 : Cipher.getInstance(alg + "/ECB/NoPadding").getBlockSize();
					if (!encrypt) {
						if (in.length < ivLength)
							throw new SshException(105, "The data is too short to hold the IV.");
						messageIv = Arrays.copyOf(in, ivLength);
						in = Arrays.copyOfRange(in, ivLength, in.length);
					} else {
						if (messageIv.length == 0) {
							// A fresh random IV for each message when none is set.
							messageIv = new byte[ivLength];
							new SecureRandom().nextBytes(messageIv);
						}
						prefix = messageIv;
					}
				}
				stream = newCipher(encrypt, messageIv);
				streamDecrypt = !encrypt;
				streamCount = 0;
				held = EMPTY;
			}
			int bs = Math.max(stream.getBlockSize(), 1);
			if (encrypt && !more && isPadded())
				in = concat(in, pad(bs, (int) ((streamCount + in.length) % bs)));
			streamCount += in.length;
			byte[] out = more ? stream.update(in) : stream.doFinal(in);
			if (out == null)
				out = EMPTY;
			out = concat(prefix, out);
			if (!encrypt && isPadded()) {
				out = concat(held, out);
				if (more) {
					// The last block may hold padding: it is given out only with the next piece.
					int keep = Math.min(bs, out.length);
					held = Arrays.copyOfRange(out, out.length - keep, out.length);
					out = Arrays.copyOf(out, out.length - keep);
				} else {
					out = unpad(out, bs);
				}
			}
			if (!more)
				resetStream();
			output = out;
			return out;
		} catch (SshException e) {
			resetStream();
			throw e;
		} catch (Exception e) {
			resetStream();
			throw new SshException(e, 105, (encrypt ? "Error encrypting: " : "Error decrypting: ") + SshException.describe(e));
		}
	}

	private void resetStream() {
		stream = null;
		streamCount = 0;
		held = EMPTY;
	}

	private byte[] pad(int bs, int rest) {
		int n = bs - rest;
		switch (padding) {
		case 0:
			byte[] p = new byte[n];
			Arrays.fill(p, (byte) n);
			return p;
		case 1:
			return rest == 0 ? EMPTY : new byte[n];
		case 3:
			byte[] a = new byte[n];
			a[n - 1] = (byte) n;
			return a;
		case 4:
			byte[] r = new byte[n];
			new SecureRandom().nextBytes(r);
			r[n - 1] = (byte) n;
			return r;
		default:
			return EMPTY;
		}
	}

	private byte[] unpad(byte[] data, int bs) {
		if (padding == 2 || data.length == 0)
			return data;
		if (padding == 1) {
			int end = data.length;
			while (end > 0 && end > data.length - bs && data[end - 1] == 0)
				end--;
			return Arrays.copyOf(data, end);
		}
		int n = data[data.length - 1] & 0xFF;
		if (n < 1 || n > bs || n > data.length)
			throw new SshException(105, "Invalid padding.");
		if (padding == 0) {
			for (int i = data.length - n; i < data.length; i++)
				if ((data[i] & 0xFF) != n)
					throw new SshException(105, "Invalid padding.");
		}
		return Arrays.copyOf(data, data.length - n);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		if (a.length == 0)
			return b;
		if (b.length == 0)
			return a;
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
