package LorbeVel;

import java.io.InputStream;

/**
 * Wraps a DocumentReader. It turns the reader's checked SshException into a RuntimeCryptoException
 * and forwards reader events to an optional sink.
 */
public class JsonReaderWrapper
	implements ReaderEventSink {

	private DocumentReader delegate = null;
	private OutputSink listener = null;

	public JsonReaderWrapper () {
		this (null);
	}

	public JsonReaderWrapper (
		final OutputSink cb) {
		this (cb, null);
	}

	/**
	 * When object is null, this wrapper is passed as the reader's owner object as well as its
	 * event sink.
	 */
	public JsonReaderWrapper (
		final OutputSink cb,
		final Object object) {
		listener = cb;
		try {
			delegate = new DocumentReader (this, object == null ? this : object);
			// The defaults are applied while initializing is true. A failure partway through is
			// ignored, so any remaining defaults keep the reader's own values.
			delegate.initializing = true;

			delegate.setActive (false);

			delegate.setStrict (true);

			delegate.setRoot ("");

			delegate.setPath ("");

			delegate.setInputFile ("");

			delegate.setOutputFile ("");

			delegate.setOverwrite (false);

			delegate.setValidate (true);

			delegate.setElement ("");

			delegate.setStringValue ("");

			delegate.setText ("");

			delegate.setSubtree ("");
		} catch (final SshException exception) {}
		// Cleared even when a default setter failed, so later calls run as normal.
		delegate.initializing = false;
	}

	public void setCallback (
		final OutputSink cb) {
		listener = cb;
	}

	public void setStrict (
		final boolean value) {
		try {
			delegate.setStrict (value);
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public void setRoot (
		final String value) {
		try {
			delegate.setRoot (value);
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public void setPath (
		final String value) {
		try {
			delegate.setPath (value);
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	/**
	 * The node accessors index the reader's node list and expect 0 <= pos < getCount().
	 */
	public int getCount () { return delegate.getNodes ().size (); }

	public int getTokenTypeAt (
		final int pos) { return ((JsonPathNode) delegate.getNodes ().get (pos)).getTokenType (); }

	public String getNameAt (
		final int pos) { return ((JsonPathNode) delegate.getNodes ().get (pos)).getName (); }

	public String getValueAt (
		final int pos) { return ((JsonPathNode) delegate.getNodes ().get (pos)).getValue (); }

	public String getCurrentName () { return delegate.getCurrentName (); }

	public int getCurrentType () { return delegate.getCurrentType (); }

	/**
	 * Maps type codes to names: 0 OBJECT, 1 ARRAY, 2 STRING, 3 NUMBER, 4 BOOL, 5 NULL. Any other
	 * code throws.
	 */
	public String getTypeName () {
		try {
			final int nType = this.getCurrentType ();
			switch (nType) {
				case 2: {
					return "STRING";
				}
				case 1: {
					return "ARRAY";
				}
				case 3: {
					return "NUMBER";
				}
				case 0: {
					return "OBJECT";
				}
				case 4: {
					return "BOOL";
				}
				case 5: {
					return "NULL";
				}
				default: {
					throw new SshException ("The Enum value '" + nType + "' is invalid.");
				}
			}
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public void setStringValue (
		final String text) {
		try {
			delegate.setStringValue (text);
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public String getRawText () { return delegate.getRawText (); }

	public String getNumberText () { return delegate.getNumberText (); }

	public void setText (
		final String text) {
		try {
			delegate.setText (text);
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public String getBoolText () { return delegate.getBoolText (); }

	public String getTextValue () { return delegate.getTextValue (); }

	public int getDepth () {
		try {
			return delegate.getDepth ();
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public void appendChars (
		final char[] buffer,
		final int index,
		final int len) {
		try {
			delegate.appendChars (buffer, index, len);
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public String getStringProperty (
		final String index) {
		try {
			return delegate.getConfigValue (index);
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public int readInt (
		final int number) {
		try {
			return delegate.readInt (number);
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public String readString (
		final int number) {
		try {
			return delegate.readString (number);
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	/** The name of the path step at depth ("[" for an array element). */
	public String getToken (final int depth) { return readString (depth); }

	public boolean hasProperty (
		final String name) {
		try {
			return delegate.hasProperty (name);
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public void finish () {
		try {
			delegate.finish ();
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public void flush () {
		try {
			delegate.flush ();
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public void load (
		final InputStream stream) {
		try {
			delegate.load (stream);
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	public boolean hasName (
		final String index) {
		try {
			return delegate.hasName (index);
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	/**
	 * Safe to call when no reader was created.
	 */
	public void release () {
		try {
			if (delegate != null)
				delegate.release ();
			return;
		} catch (final SshException exception) {
			throw new RuntimeCryptoException (exception);
		}
	}

	/**
	 * Each event is forwarded only when a sink is set. setCallback can swap the sink at any time.
	 */
	@Override
	public void onCharacters (final String value) {
		if (listener != null)
			listener.onCharacters (value);
	}

	@Override
	public void onEndDocument () {
		if (listener != null)
			listener.onEndDocument ();
	}

	@Override
	public void onEndElement (final String value) {
		if (listener != null)
			listener.onEndElement (value);
	}

	@Override
	public void onError (
		final int value,
		final String text) {
		if (listener != null)
			listener.onError (value, text);
	}

	@Override
	public void onStartElement (final String key) {
		if (listener != null)
			listener.onStartElement (key);
	}

	@Override
	public void onIgnorableWhitespace (final String value) {
		if (listener != null)
			listener.onIgnorableWhitespace (value);
	}

	@Override
	public void onStartDocument () {
		if (listener != null)
			listener.onStartDocument ();
	}

	@Override
	public void onComment (final String value) {
		if (listener != null)
			listener.onComment (value);
	}
}
