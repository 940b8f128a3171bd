package LorbeVel;

public class DsaSignerAdapter implements CryptoProvider2 {

	SignatureEngine dsaEngine = null;
	DsaKeyPacket keyParameters = new DsaKeyPacket();
	private String provider = "";

	public void setProvider(String p) {

		this.provider = p;
	}

	@Override
	public void setKey(DsaKeyPacket keyParameters) throws InvalidInputException {

		// A new engine is created on every init; reset and sign before init would use a null
		// engine.
		dsaEngine = new SignatureEngine("DSA", provider);
		dsaEngine.init(keyParameters);
		this.keyParameters = keyParameters;
	}

	@Override
	public DsaKeyPacket getKey() {

		return keyParameters;
	}

	@Override
	public void reset() {

		dsaEngine.reset();
	}

	@Override
	public byte[] process(byte[] message, String digestType, int size)
			throws InvalidInputException {
		
		// The size argument is ignored.
		return dsaEngine.sign(message, digestType);
	}

	@Override
	public boolean verify(byte[] signature, byte[] message, String digestType)
			throws InvalidInputException {
		
		// The engine takes the message first and the signature last, the reverse of this method.
		return dsaEngine.verify(message, digestType, signature);
	}

}
