package LorbeVel;

/**
 * Wraps a SecureTransferClient. It converts checked SshException into RuntimeCryptoException and
 * forwards transfer events to an optional listener.
 */
public class SshConnectionSettings
	implements ValueSink2 {

	private SecureTransferClient delegate = null;
	private SshEventListener listener = null;

	public SshConnectionSettings () {
		this (null);
	}

	public SshConnectionSettings (
		final SshEventListener callback) {
		this (callback, null);
	}

	public SshConnectionSettings (
		final SshEventListener callback,
		final Object object) {
		// When object is null, this instance also serves as the client's owner object.
		listener = callback;
		try {
			delegate = new SecureTransferClient (this, object == null ? this : object);
			// The defaults are applied while initializing is true. Any SshException is swallowed,
			// so the remaining defaults keep the client's own values.
			delegate.initializing = true;

			delegate.setActive (false);

			// New remote files default to permission string "0600".
			delegate.setDefaultPermissions ("0600");

			delegate.setRemotePath ("");

			delegate.setTransferOffset (0);

			delegate.setOverwrite (false);

			delegate.setLocalFile ("");

			delegate.setRemoteFile ("");

			delegate.setAuthMode (2);

			((SshConnection) delegate).setCompressionAlgorithms ("none,zlib");
			((SshConnection) delegate).setEncryptionAlgorithms ("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");
			((SshConnection) delegate).setKeyExchangeAlgorithms ("");
			delegate.setHost ("");
			// Port 22 is the standard SSH port. The timeout is set to 60, and host and user start
			// empty, so they must be set before connecting.
			delegate.setPort (22);
			delegate.setUser ("");
			delegate.setTimeout (60);
		} catch (final SshException exception) {}
		// Cleared even when a default setter failed.
		delegate.initializing = false;
	}

	/**
	 * Looks up a configuration value by key. Failures are rethrown unchecked.
	 */
	public String resolveValue (
		final String key) {
		try {
			return delegate.getConfigValue (key);
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	/**
	 * Every event below is forwarded unchanged, and only when a listener was supplied.
	 */
	@Override
	public void onValue (
		final int code,
		final String error) {
		if (listener != null)
			listener.onConnected (code, error);
	}

	@Override
	public void onNamedValue (
		final String key,
		final int value,
		final String valueAsString) {
		if (listener != null)
			listener.onConnectionStatus (key, value, valueAsString);
	}

	@Override
	public void onLabel (
		final int position,
		final String value) {
		if (listener != null)
			listener.onDisconnected (position, value);
	}

	@Override
	public void onCell (
		final int pos,
		final String name,
		final String term,
		final String text) {
		if (listener != null)
			listener.onEndTransfer (pos, name, term, text);
	}

	@Override
	public void onRow (
		final int pos,
		final String name,
		final String term,
		final String table,
		final String text) {
		if (listener != null)
			listener.onError (pos, name, term, table, text);
	}

	@Override
	public void onProgress (
		final int kind,
		final String table,
		final String username) {
		if (listener != null)
			listener.onProgress (kind, table, username);
	}

	@Override
	public void onNames (
		final String[] values) {
		if (listener != null)
			listener.onNames (values);
	}

	@Override
	public void onRecord (
		final String zone,
		final String value,
		final String entityId,
		final String[] firstName,
		final boolean scope) {
		if (listener != null)
			listener.onRecord (zone, value, entityId, firstName, scope);
	}

	@Override
	public void onStream (
		final byte[] value,
		final String domain,
		final String role,
		final String offset,
		final String limit,
		final String cols,
		final boolean[] secretKey) {
		if (listener != null)
			listener.onStream (value, domain, role, offset, limit, cols, secretKey);
	}

	@Override
	public void onStatus (
		final String sqltext) {
		if (listener != null)
			listener.onStatus (sqltext);
	}

	@Override
	public void onRowArray (
		final int headerIsNullable,
		final String name,
		final String column,
		final String index,
		final String[] flags) {
		if (listener != null)
			listener.onStartTransfer (headerIsNullable, name, column, index, flags);
	}

	@Override
	public void onBlob (
		final int values,
		final String id,
		final String pns,
		final String dataPovider,
		final long typeId,
		final int honorNulls,
		final byte[] table) {
		if (listener != null)
			listener.onTransfer (values, id, pns, dataPovider, typeId, honorNulls, table);
	}
}
