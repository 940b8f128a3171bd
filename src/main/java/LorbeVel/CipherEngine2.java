package LorbeVel;

/**
 * Encrypt and decrypt data with symmetric ciphers.<br>
 * This class is used as ciphering engine.
 */
public class CipherEngine2 implements NamedAssociation {
	/**
	 * cipher element
	 */
	private Pair engine = null;

	private CipherListener listener = null;

	/**
	 * Constructor.
	 */
	public CipherEngine2() {
		this(null);
	}

	/**
	 * Constructor
	 * 
	 * @param aListener
	 *            a listener
	 */
	public CipherEngine2(CipherListener aListener) {
		this(aListener, null);
	}

	/**
	 * Constructor
	 * 
	 * @param aListener
	 *            a listener
	 * 
	 * @param aOwner
	 *            owner object; this instance is used when it is null.
	 */
	public CipherEngine2(CipherListener aListener, Object aOwner) {
		listener = aListener;
		// The setter calls run with building set to true, and building is reset to false after the
		// try block even when a setter throws SshException.
		try {
			engine = new Pair(this,
					(aOwner == null) ? (Object) this : aOwner);
			// All defaults are applied while building is true; the flag is cleared only after the
			// whole block.
			engine.building = true;
			engine.setEnabled(false);
			engine.setMode(0);
			engine.setModeName("");
			// The IV, key and data start as empty arrays, not null.
			engine.setIv(new byte[0]);
			engine.setKey(new byte[0]);
			engine.updateData(new byte[0]);
			engine.setTextEncoding("");
			engine.setTextValue("");
			engine.setFlag(false);
			engine.setPadding(0);
			engine.setBooleanFlag(false);
		} catch (SshException e) {
			// ignore me
		}
		// This runs after the catch, so an SshException thrown by a default setter is swallowed
		// and the engine keeps whatever defaults were set before it.
		engine.building = false;
	}

	// ----------------------------------------------------------------
	//
	// API implementations
	//
	// ----------------------------------------------------------------

        /**
         *Set cipher mode.
         * @param mode cipher mode
         */
        public void setMode(int mode) {
		try {
			engine.setMode(mode);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         *Set cipher mode with name.
         * @param mode cipher mode name
         */
        public void setModeByName(String mode) {
                try {
                        if (mode==null) throw new SshException("The Enum string value can't be null.");
                        // Names are matched case-insensitively and map to codes 0 to 9; for
                        // example "gcm" selects code 6. A null or unknown name is raised as
                        // SshException and then wrapped.
                        if (mode.equalsIgnoreCase("CBC")) setMode(0);
                        else if (mode.equalsIgnoreCase("ECB")) setMode(1);
                        else if (mode.equalsIgnoreCase("OFB")) setMode(2);
                        else if (mode.equalsIgnoreCase("CFB")) setMode(3);
                        else if (mode.equalsIgnoreCase("CTS")) setMode(4);
                        else if (mode.equalsIgnoreCase("8OFB")) setMode(5);
                        else if (mode.equalsIgnoreCase("GCM")) setMode(6);
                        else if (mode.equalsIgnoreCase("8CFB")) setMode(7);
                        else if (mode.equalsIgnoreCase("CTR")) setMode(8);
                        else if (mode.equalsIgnoreCase("XTS")) setMode(9);
                        else throw new SshException("The Enum string value '" + mode + "' is invalid.");
                } catch (SshException e) {
                        throw new RuntimeCryptoException(e);
                }
        }

        /**
         *Set the initial vector.
         * @param value the initial vector
         */
        public void setIv(byte[] value) {
		try {
			// The array is cloned, so later changes to the caller's array do not reach the engine.
			// Null is passed through as null.
			engine.setIv((value != null) ? value.clone() : null);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         *Set the encryption key.
         * @param value the encryption key
         */
        public void setKey(byte[] value) {
		try {
			engine.setKey((value != null) ? value.clone() : null);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         *Set authentication data.
         * @param value authentication data
         */
        public void setAad(byte[] value) {
		try {
			// AAD goes through the same updateData call as the constructor's empty data and
			// updateRange.
			engine.updateData((value != null) ? value.clone()
					: null);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Update a range from the buffer.
         * @param buffer the source for the range
         * @param offset offset for the range
         * @param length length for the range
         */
        public void updateRange(byte[] buffer, int offset, int length) {
		try {
			// Only the given range is copied, and the copy is what the engine receives.
			engine.updateData(StringUtil.copyRange(buffer, offset,
					length));
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Update plaintext that should be encrypted or ciphertext that should be decrypted.
         * @param text the plaintext that should be encrypted or the ciphertext that should be decrypted.
         */
        public void updateText(String text) {
		try {
			// The text is encoded with the engine's current charset, so set the text encoding
			// before calling this.
			engine.updateData(StringUtil
					.encode(text, engine.getCharset()));
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Get output, ciphertext or plaintext if any.
         * @return ciphertext or plaintext if any.
         */
        public byte[] getOutput() {
		return engine.getOutput();
	}

        /**
         * Set padding.
         * @param padding padding
         */
        public void setPadding(int padding) {
		try {
			engine.setPadding(padding);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set padding by name.
         * @param padding padding name
         */
        public void setPaddingByName(String padding) {
                try {
                        if (padding==null) throw new SshException("The Enum string value can't be null.");
                        // Padding names are matched case-insensitively and map to codes 0 to 4;
                        // for example "NONE" selects code 2.
                        if (padding.equalsIgnoreCase("PKCS7")) setPadding(0);
                        else if (padding.equalsIgnoreCase("ZEROS")) setPadding(1);
                        else if (padding.equalsIgnoreCase("NONE")) setPadding(2);
                        else if (padding.equalsIgnoreCase("ANSIX923")) setPadding(3);
                        else if (padding.equalsIgnoreCase("ISO10126")) setPadding(4);
                        else throw new SshException("The Enum string value '" + padding + "' is invalid.");
                } catch (SshException e) {
                        throw new RuntimeCryptoException(e);
                }
        }

        /**
         *Decrypt a string.
         * @param value the encrypted string
         * @return the decrypted string
         */
        public String decryptText(String value) {
		try {
			return engine.decryptString(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         *Finish cipher operation and flush the data.
         */
        public void finish() {
		try {
			engine.finishProcess();
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Encrypt block of text.
         * @param buffer the text to encrypt.
         * @param last true if it is the last block, otherwise false.
         * @return encrypted text.
         */
        public byte[] encryptBlock(byte[] buffer, boolean last) {
		try {
			return engine.encryptBlock(buffer, last);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         *Reset the state of the algorithm.
         */
        public void reset() {
		try {
			engine.resetState();
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         *Decrypt encrypted text.
         * @param buffer encrypted text.
         * @param last true if it is the last block of text.
         * @return decrypted text.
         */
        public byte[] decryptBlock(byte[] buffer, boolean last) {
		try {
			return engine.decryptBlock(buffer, last);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

	@Override
	public void onMessage(int type, String text) {
		// Events are dropped without error when no listener is set.
		if (listener != null) {
			listener.onMessage(type, text);
		}
	}

	@Override
	public void onError(long id, int err) {
		if (listener != null) {
			listener.onError(id, err);
		}
	}
}
