package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Hides the values of sensitive parameters in text that is written to the log: with the
 * "key_value" form, each name=value pair (separated by "&", after an optional "?") whose name is
 * one of the sensitive names (compared without case) keeps its name and gets a masked value.
 */
class ParamFormatter {

	static final String MASK = "********";

	private final ArrayList<String> names = new ArrayList<String>();

	/** The names of the parameters whose values are hidden. */
	void set(List<?> sensitiveNames) {
		names.clear();
		if (sensitiveNames != null) {
			for (Object name : sensitiveNames) {
				if (name != null) {
					names.add(name.toString());
				}
			}
		}
	}

	/** The text with the sensitive values masked; text in a form other than "key_value" is returned as it is. */
	String format(String text, String form) {
		if (text == null || !"key_value".equalsIgnoreCase(form) || names.isEmpty()) {
			return text;
		}
		int query = text.indexOf('?');
		StringBuilder sb = new StringBuilder(text.substring(0, query + 1));
		String[] pairs = text.substring(query + 1).split("&", -1);
		for (int i = 0; i < pairs.length; i++) {
			if (i > 0) {
				sb.append('&');
			}
			int eq = pairs[i].indexOf('=');
			String name = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
			sb.append(eq >= 0 && isSensitive(StringUtils.urlDecode(name)) ? name + "=" + MASK : pairs[i]);
		}
		return sb.toString();
	}

	private boolean isSensitive(String name) {
		for (String sensitive : names) {
			if (sensitive.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
