package LorbeVel;

class IssuerFingerprintPacket
	extends TypedValue2
{
	private int version;
	private ByteBuffer3 fingerprint = new ByteBuffer3();
	
	public IssuerFingerprintPacket() 
	{
		// Subpacket type 33; the version defaults to 4.
		setTypeWithFlag(33,4,false);
		version = 4;
		indent = 3;
	}
	
	public int getVersion() 
	{
		ensureParsed();
		return version;
	}
	
	public void setVersion(int versionIn) 
	{
		version = versionIn;
	}
	
	public byte[] getFingerprint() 
	{
		ensureParsed();
		return fingerprint.getBytes();
	}
	
	public int getFingerprintLength() 
	{
		ensureParsed();
		return fingerprint.length();
	}
	
	public void setFingerprint(byte[] data, int size) 
	{
		fingerprint.copyFrom(data,size);
	}
	
	@Override
	protected void encodeBody(TextBuffer3 out) throws SshException 
	{
		// Only the low 8 bits of the version are written; the fingerprint follows with no length
		// field.
		out.appendChar((char)(version & 0xFF));
		
		out.appendBytes(fingerprint.getBytes(), fingerprint.length());
	}
	
	@Override
	protected void decodeBody() throws SshException 
	{
		version = readValue(1);
		
		fingerprint.clear();
		// The fingerprint takes all remaining bytes of the body, so its length depends on the
		// version.
		readToEnd(fingerprint);
	}

	@Override
	public String toString() 
	{
		super.toString();

		description.append("\r\n\t\t\tVersion: ");
		description.appendInt(getVersion());
		
		description.append("\r\n\t\t\tIssuer Fingerprint: ");
		PgpUtil.appendHex(getFingerprint(),getFingerprintLength(),description);

		
		return description.toText();
	}
}
