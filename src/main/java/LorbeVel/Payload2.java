package LorbeVel;

/**
 * Container class for weakly typed payloads.
 */
class Payload2 {
	/** Payload as a text string. */
	public String text = "";
	/** Payload as a byte array or null. */
	public byte data[] = null;

	// --------------------------------------------------------------------------
	//
	// Constructors
	//
	// --------------------------------------------------------------------------

	/** Constructs an empty payload. */
	public Payload2() {
	}

	// --------------------------------------------------------------------------
	//
	// Additional Interface
	//
	// --------------------------------------------------------------------------

	/**
	 * Reads all data including the payload from the given source.
	 * @param reader the source for reading
	 */
	public void readFrom(DerReader reader) {
		// The text is always read; the byte payload is read only if more data follows, and
		// otherwise data keeps its previous value.
		reader.beginRead();
		text = reader.readText();
		// the binary payload is optional
		if (reader.hasData()) {
			data = reader.readBytes();
		}
		reader.endRead();
	}

}
