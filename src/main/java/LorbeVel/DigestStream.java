package LorbeVel;

import java.security.MessageDigest;

/**
 * Hashes a byte stream. writeString must be called first with the algorithm name, because it
 * creates the digest that the other methods use.
 */
public class DigestStream implements BinaryStream2
{
    /**
     * @see BinaryStream2#writeBytes(byte[], int, int, boolean)
     */
    @Override
    public void writeBytes(byte[] input, int offset, int length, boolean eof) throws InvalidInputException
    {
        // The final block completes the hash and keeps the result, so readBytes returns an empty
        // array until eof has been written.
        if (eof)
        {
            digest.transformFinalBlock(input, offset, length);
            digestBytes = digest.getHash();
        }
        else
        {
            digest.transformBlock(input, offset, length, null, 0);
        }
    }

    /**
     * @see BinaryStream2#writeString(String)
     */
    @Override
    public void writeString(String str) throws InvalidInputException
    {
    	// The short names are mapped to standard Java names, for example "sha512/256" becomes
    	// "sha-512/256", and a new write restarts the hash.
    	digest = new Digest(toJavaAlgorithm(str), algorithm);
        digest.initialize();
    }

    /**
     * @see BinaryStream2#flush()
     */
    @Override
    public void flush() throws InvalidInputException
    {
        // Clears both the running state and the last result, so readBytes returns empty until the
        // next final block.
        digest.reset();
        digestBytes = new byte[] { };
    }

    /**
     * @see BinaryStream2#readBytes()
     */
    @Override
    public byte[] readBytes()
    {
        return digestBytes;
    }

    /**
     * @see BinaryStream2#getSubStream()
     */
    @Override
    public BinaryStream2 getSubStream() throws SshException
    {
        // The copy takes a clone of the running digest, so it can finish on its own without
        // disturbing this one. Its algorithm field is not copied.
        DigestStream ds = new DigestStream();

        try
        {
            ds.digest = (Digest) digest.clone();
        }
        catch (Exception ex)
        {
            throw new SshException(ex);
        }

        return ds;
    }

    /**
     * Reports whether the platform provides the algorithm after its name has been mapped. Any
     * lookup failure counts as unsupported.
     */
    public static boolean isAlgorithmSupported(String algorithm)
    {
    	String javaAlgorithm = toJavaAlgorithm(algorithm);
    	try
    	{
    		MessageDigest.getInstance(javaAlgorithm);
    		return true;
    	}
    	catch (Exception e)
    	{
    		return false;
    	}	
    }

    public void setAlgorithm(String value)
    {
    	algorithm = value;
    }
    
    private static String toJavaAlgorithm(String algorithm)
    {
    	switch (algorithm)
    	{
    		case "sha224":
    			return "sha-224";
    		case "sha256":
    			return "sha-256";
    		case "sha384":
    			return "sha-384";
    		case "sha512":
    			return "sha-512";
    		case "sha512/224":
    			return "sha-512/224";
    		case "sha512/256":
    			return "sha-512/256";
    		case "sha3_224":
    			return "sha3-224";
    		case "sha3_256":
    			return "sha3-256";
    		case "sha3_384":
    			return "sha3-384";
    		case "sha3_512":
    			return "sha3-512";
    	}
    	
    	// Names outside the table are passed through unchanged.
    	return algorithm;
    }
    
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return getSubStream();
	}           
    
    protected Digest digest;
    protected byte[] digestBytes = new byte[] { };
    private String algorithm = null;
}
