package LorbeVel;

/**
 * An AlgorithmIdentifier-style DER SEQUENCE: an OID plus optional parameters. The parameters are
 * decoded into typed objects for a few known OIDs.
 */
class PayloadBuffer {
	public String algorithm = "";
	public byte [] parameterBytes = null;
	public Object parameters = null;

	public void decode(DerReader reader) {
		// 48 is the DER tag for a constructed SEQUENCE.
		decode(reader, 48);
	}

	public void decode(DerReader reader, int expectedTag) {
		reader.enterTag(expectedTag);
		algorithm = reader.readOid();

		if (reader.hasContent()) {
			// Tag 5 is DER NULL. An explicit NULL parameter is stored separately from absent
			// parameters, which are stored as null.
			if (reader.peekTag() == 5) {
				reader.readNull();
				this.parameterBytes = ConfigurableProcessor.bC;
			} else {
				this.parameterBytes = reader.readOctets();
				if (algorithm.equals("1.2.840.113549.1.1.10")) { // RSA-SSA-PSS
					RsaPssParams rp = new RsaPssParams();
					rp.decode(new DerReader(parameterBytes));
					this.parameters = rp;
				} else if (algorithm.equals("1.2.840.113549.1.5.13")) { // PBES2 parameters
					Pbes2Params pp = new Pbes2Params();
					pp.decode(new DerReader(parameterBytes));
					this.parameters = pp;
				} else if (algorithm.equals("1.2.840.113549.1.12.1.1")
						|| algorithm.equals("1.2.840.113549.1.12.1.2")
						|| algorithm.equals("1.2.840.113549.1.12.1.3")
						|| algorithm.equals("1.2.840.113549.1.12.1.4")
						|| algorithm.equals("1.2.840.113549.1.12.1.5")
						|| algorithm.equals("1.2.840.113549.1.12.1.6"))
				{
					Pkcs12PbeParams pp = new Pkcs12PbeParams();
					pp.decode(new DerReader(parameterBytes));
					this.parameters = pp;
				}
				else if (algorithm.equals("1.2.840.10046.2.1"))
				{
					KeyBlobRecord kbr = new KeyBlobRecord();
					kbr.read(new DerReader(parameterBytes));
					this.parameters = kbr;
				}
			}
		} else {
			this.parameterBytes = null;
		}

		reader.leaveTag();
	}

	public void encode(DerWriter writer) {
		encode(writer, 48);
	}

	public void encode(DerWriter writer, int encodingTag) {
		writer.beginSequence(encodingTag);
		writer.writeOid(algorithm);

		// The typed parameters, when present, are re-serialized and replace parameterBytes, so
		// edits to the parameters object show up in the output. PKCS#12 PBE parameters are not
		// re-encoded and keep their decoded bytes.
		if (this.parameters != null) {
			DerWriter buffer = new DerWriter();
			if (algorithm.equals("1.2.840.113549.1.1.10")) { // RSA-SSA-PSS
				if (this.parameters instanceof RsaPssParams)
					((RsaPssParams) this.parameters).encode(buffer);
				this.parameterBytes = buffer.toByteArray();
			} else if (algorithm.equals("1.2.840.10046.2.1")) {
				if (this.parameters instanceof KeyBlobRecord)
					((KeyBlobRecord) this.parameters).write(buffer);
				this.parameterBytes = buffer.toByteArray();
			} else if (algorithm.equals("1.2.840.113549.1.5.13")) { // PBES2
				if (this.parameters instanceof Pbes2Params)
					((Pbes2Params) this.parameters).encode(buffer);
				this.parameterBytes = buffer.toByteArray();
			}
		}

		if (this.parameterBytes != null) {
			// Empty bytes are written as DER NULL. A null parameterBytes leaves out the parameters
			// field entirely.
			if (this.parameterBytes.length == 0)
				writer.writeNull();
			else
				writer.writeOctets(this.parameterBytes);
		}

		writer.endSequence();
	}

}
