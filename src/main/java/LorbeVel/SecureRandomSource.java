package LorbeVel;

import java.security.SecureRandom;

public class SecureRandomSource
{
	SecureRandom random;
	
	public SecureRandomSource()
	{
		try {
			// A null name asks the factory for its default generator.
			random = CryptoFactory.getSecureRandom((String) null);
		} catch ( Exception e ){
			// The cause is dropped, so only this message reaches the caller.
			throw new RuntimeException("Failed to initialize random number generator.");
		}
	}
	
	public void nextBytes(byte[] buf)
	{
		random.nextBytes(buf);
	}
}
