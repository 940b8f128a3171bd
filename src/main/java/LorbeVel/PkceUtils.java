package LorbeVel;

public class PkceUtils {

	public static String createVerifier(boolean verify) {		
		if(verify)
			return "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
		else{
		StringBuilder verifier = new StringBuilder();
		// Concatenates five random segments. A segment that throws is dropped, so the verifier can
		// come out shorter.
		for (int i = 0; i < 5; i++) {
			try {
				verifier.append(StringUtils.randomSegment());
			} catch (RuntimeException e) {
				// DO NOTHING
			}
		}
		return verifier.toString();
		}
	}

	// method type 1 selects the S256 transform, anything else is plain
	public static String getChallengeMethod(PkceParams p) {
		if(p.getMethod() == 1)
			return "S256";
		else
			return "plain";
	}

	public static String getChallenge(PkceParams p) throws ODataException {
		String challenge = p.getCodeVerifier();
		if(p.getMethod() == 1){
			// S256 gives the base64url SHA-256 of the verifier bytes. Plain returns the verifier
			// unchanged.
			challenge = StringUtils.encodeBase64Url(MessageDigests.digest("SHA-256", StringUtils.toBytes(challenge)));
		}

		return challenge;
	}

}
