package LorbeVel;

/**
 * Wraps a namespace engine and forwards its events to a listener.
 */
public class NamespaceWrapper implements NamespaceListener {
	/**
	 * the wrapped engine
	 */
	private NamespaceEngine writer = null;

	private NamespaceListener listener = null;

	/**
	 * Constructor.
	 */
	public NamespaceWrapper() {
		this(null);
	}

	/**
	 * Constructor.
	 * 
	 * @param aListener
	 *            a listener.
	 */
	public NamespaceWrapper(NamespaceListener aListener) {
		this(aListener, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param aListener
	 *            a listener.
	 * @param aOwner
	 *            owner object; this instance is used when it is null.
	 */
	public NamespaceWrapper(NamespaceListener aListener, Object aOwner) {
		listener = aListener;
		// The setter calls run with building set to true, and building is reset to false after the
		// try block even when a setter throws SshException.
		try {
			writer = new NamespaceEngine(this,
					(aOwner == null) ? (Object) this : aOwner);
			// All defaults are applied while building is true; the flag is cleared only after the
			// whole block.
			writer.building = true;
			writer.setEnabled(false);
			writer.setDefaultName("");
			writer.setDefaultValue("");
			writer.setSecure(false);
			writer.setStrict(true);
			writer.setHostName("");
			writer.setUserName("");
			writer.setNamespaceUri("");
			writer.setNamespaceLimit(0);
			// The default mode code 3 corresponds to "NONE" in setNamespaceMode, and the depth
			// defaults to 60.
			writer.setModeCode(3);
			writer.setDepth(60);
			writer.setNamespaceAlias("");
		} catch (SshException e) {
			// ignore me
		}
		// This runs after the catch, so an SshException thrown by a default setter is swallowed
		// and the remaining defaults are skipped.
		writer.building = false;
	}

        /**
         * Set listener.
         * @param aListener the listener
         */
        public void setListener(NamespaceListener aListener) {
		listener = aListener;
	}

        /**
         * Get entry count.
         * @return the number of entries
         */
        public int getEntryCount() {
		return writer.getEntries().size();
	}

        /**
         * Get entry name.
         * @param index index
         * @return the name of the entry
         */
        public String getEntryName(int index) {
		// The index is not checked here, so an out-of-range index fails in the list's get.
		ColumnDescriptor ld = writer.getEntries().get(index);
		return ld.getTableName();
	}

        /**
         *Get information about the directory.
         * @param index index
         * @return information
         */
        public boolean isDirectory(int index) {
		ColumnDescriptor ld = writer.getEntries().get(index);
		// The directory answer is taken from the descriptor's isNullable.
		return ld.isNullable();
	}

        /**
         * Enable firewall.
         */
        public void enableFirewall() {
		try {
			writer.setFirewall(new FirewallSettings());
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set firewall type.
         * @param value firewall type
         */
        public void setFirewallType(int value) {
		try {
			// getFirewall() is used directly, so setting its type, port, host, password or user
			// assumes enableFirewall has set one first.
			writer.getFirewall().setType(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set port.
         * @param value port
         */
        public void setFirewallPort(int value) {
		try {
			writer.getFirewall().setPort(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set firewall host.
         * @param value host
         */
        public void setFirewallHost(String value) {
		try {
			writer.getFirewall().setHost(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set firewall password.
         * @param value password
         */
        public void setFirewallPassword(String value) {
		try {
			writer.getFirewall().setPassword(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set firewall user.
         * @param value user
         */
        public void setFirewallUser(String value) {
		try {
			writer.getFirewall().setUser(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set flag.
         * @param value flag.
         */
        public void setSecure(boolean value) {
		try {
			writer.setSecure(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set host.
         * @param value host
         */
        public void setHostName(String value) {
		try {
			writer.setHostName(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set user.
         * @param value user
         */
        public void setUserName(String value) {
		try {
			writer.setUserName(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set URL to namespace.
         * @param value URL
         */
        public void setNamespaceUri(String value) {
		try {
			writer.setNamespaceUri(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set namespace level.
         * @param value level
         */
        public void setNamespaceLevel(int value) {
		try {
			writer.setNamespaceLevel(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Add certificate.
         * @param value certificate to add.
         */
        public void addCertificateText(String value) {
		try {
			writer.addCertificate(new Certificate2(value));
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Add certificate.
         * @param flag certificate flag.
         * @param subject certificate subject.
         * @param pem certificate pem.
         * @param key certificate key.
         */
        public void addCertificate(int flag, String subject, String pem, String key) {
		try {
			writer.addCertificate(new Certificate2(flag, subject, pem, key));
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set certificate.
         * @param flag certificate flag.
         * @param subject certificate subject.
         * @param pem certificate pem.
         * @param key certificate key.
         */
        public void setCertificate(int flag, String subject, String pem, String key) {
		try {
			writer.setCertificate(new Certificate2(flag, subject, pem, key));
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set namespace limit.
         * @param value namespace limit.
         */
        public void setNamespaceLimit(int value) {
		try {
			writer.setNamespaceLimit(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set namespace mode, the mode value range is 0 - 3.
         * @param value namespace mode.
         */
        public void setNamespaceModeCode(int value) {
		try {
			writer.setModeCode(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set namespace mode name.
         * @param value namespace mode name.
         */
        public void setNamespaceMode(String value) {
		try {
			if (value==null) throw new SshException("The Enum string value can't be null.");
			// Mode names are matched case-insensitively and map to codes 0 to 3. A null or unknown
			// name is raised as SshException and then wrapped.
			if (value.equalsIgnoreCase("AUTOMATIC")) setNamespaceModeCode(0);
			else if (value.equalsIgnoreCase("IMPLICIT")) setNamespaceModeCode(1);
			else if (value.equalsIgnoreCase("EXPLICIT")) setNamespaceModeCode(2);
			else if (value.equalsIgnoreCase("NONE")) setNamespaceModeCode(3);
			else throw new SshException("The Enum string value '" + value + "' is invalid.");
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set depth.
         * @param value depth
         */
        public void setDepth(int value) {
		try {
			writer.setDepth(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set namespace alias.
         * @param value namespace alias
         */
        public void setNamespaceAlias(String value) {
		try {
			writer.setNamespaceAlias(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set namespace name.
         * @param value namespace name.
         */
        public void setNamespaceName(String value) {
		try {
			writer.setNamespaceName(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Set policy.
         * @param value policy
         */
        public void setPolicy(int value) {
		try {
			writer.setPolicy(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Resolve the given value.
         * @param value the value to resolve.
         * @return the resolved value.
         */
        public String resolve(String value) {
		try {
			return writer.resolve(value);
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Connect.
         */
        public void connect() {
		try {
			writer.connect();
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Close.
         */
        public void close() {
		try {
			writer.close();
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Disconnect.
         * @see NamespaceWrapper#connect()
         */
        public void disconnect() {
		try {
			writer.disconnect();
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Start.
         */
        public void start() {
		try {
			writer.start();
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

        /**
         * Release resources.
         */
        public void release() {
		try {
			// Disposing is skipped when no writer exists, unlike the other methods, which use
			// writer directly.
			if (writer != null) {
				writer.dispose();
			}
		} catch (SshException e) {
			throw new RuntimeCryptoException(e);
		}
	}

	@Override
	public void onMessage(String code, int cat, String message) {
		// Every callback is forwarded only when a listener is set; otherwise the event is dropped.
		if (listener != null) {
			listener.onMessage(code, cat, message);
		}
	}

	@Override
	public void onRecord(String type, String host, boolean start, long time, String user) {
		if (listener != null) {
			listener.onRecord(type, host, start, time, user);
		}
	}

	@Override
	public void onOpen(int err) {
		if (listener != null) {
			listener.onOpen(err);
		}
	}

	@Override
	public void onHeader(int id, String value) {
		if (listener != null) {
			listener.onHeader(id, value);
		}
	}

	@Override
	public void onStatus(int code, String text) {
		if (listener != null) {
			listener.onStatus(code, text);
		}
	}

	@Override
	public void onVerify(byte[] data, String type, String title, String extra, boolean[] cancel) {
		if (listener != null) {
			listener.onVerify(data, type, title, extra, cancel);
		}
	}

	@Override
	public void onLog(String value) {
		if (listener != null) {
			listener.onLog(value);
		}
	}

	@Override
	public void onClose(int err) {
		if (listener != null) {
			listener.onClose(err);
		}
	}

	@Override
	public void onData(int id, long len, int err, byte[] data) {
		if (listener != null) {
			listener.onData(id, len, err, data);
		}
	}
}
