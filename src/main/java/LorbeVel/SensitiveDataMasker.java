package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Hides the values of sensitive parameters (sensitiveurlparams, e.g. a SAS token's "sig") in a
 * line that is about to be logged: "...&sig=abc123&..." becomes "...&sig=********&...".
 */
class SensitiveDataMasker {

	/** The match for one parameter's value; %s is the quoted parameter name. */
	static final String PATTERN = "(?i)(\\b%s=)[^&\\s\"]*";
	/** What a matched value is replaced with; $1 keeps the name and '='. */
	static final String REPLACEMENT = "$1********";

	private final List<String> names = new ArrayList<String>();

	/** Adds the names of the parameters to hide; null or empty names are skipped. */
	void addPatterns(List<String> params) {
		if (params == null)
			return;
		for (String p : params) {
			if (!StringUtils.isNullOrEmpty(p))
				names.add(p.trim());
		}
	}

	/** The message with the value of every added parameter replaced. */
	String mask(String message, String pattern, String replacement) throws ODataException {
		if (message == null || names.isEmpty())
			return message;
		try {
			for (String name : names) {
				Pattern p = Pattern.compile(String.format(pattern, Pattern.quote(name)));
				message = p.matcher(message).replaceAll(replacement);
			}
			return message;
		} catch (IllegalArgumentException ex) {
			// a bad pattern or a replacement with an unknown group
			throw new ODataException("storage", "Invalid masking pattern: " + ex.getMessage());
		}
	}
}
