package LorbeVel;

/**
 * Names of stored results: a reference such as {@code LastResultInfo#TEMP} names the stored
 * result {@code LastResultInfo}.
 */
final class ResultNames {
	private static final String SUFFIX = "#temp";

	private ResultNames() {
	}

	/** The name of the stored result a reference names: the reference without its #TEMP suffix. */
	static String toKey(String reference) {
		int i = reference.toLowerCase().lastIndexOf(SUFFIX);
		return i > 0 ? reference.substring(0, i) : reference;
	}
}
