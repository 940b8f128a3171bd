package LorbeVel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The set of normalization rules (by name, matched case-insensitively) applied to a statement
 * tree, and whether applying them changed anything.
 */
class ValueNormalizer {
	/** No rule is applied unless configured. */
	public static final String[] DEFAULT = new String[0];
	public static final String[] DEFAULT_OPTIONS = DEFAULT;
	public static final String[] DEFAULT_RULES = DEFAULT;
	public static final String[] DEFAULT_MODE = DEFAULT;

	private final Set<String> rules = new LinkedHashSet<String>();
	private OptionSet options;
	private boolean changed;

	private ValueNormalizer(String[] rules) {
		if (rules != null) {
			for (String rule : rules) {
				if (rule != null && !rule.trim().isEmpty()) {
					this.rules.add(rule.trim().toLowerCase());
				}
			}
		}
	}

	/** A normalizer configured by the given value options. */
	public ValueNormalizer(OptionSet options) {
		this(DEFAULT);
		this.options = options;
	}

	public static ValueNormalizer create(String[] rules) {
		return new ValueNormalizer(rules);
	}

	public static ValueNormalizer of(String[] rules) {
		return create(rules);
	}

	public static ValueNormalizer fromOptions(String[] rules) {
		return create(rules);
	}

	/** Splits a comma or semicolon separated list of rule names. */
	public static String[] parse(String value) {
		List<String> list = new ArrayList<String>();
		if (value != null) {
			for (String part : value.split("[,;]")) {
				if (!part.trim().isEmpty()) {
					list.add(part.trim());
				}
			}
		}
		return list.toArray(new String[0]);
	}

	public static List<String> toList(String[] values) {
		return values == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(values));
	}

	public boolean isEnabled(String rule) {
		return rule != null && this.rules.contains(rule.toLowerCase());
	}

	public OptionSet getOptions() {
		return this.options;
	}

	/** Called by a rule that changed the tree. */
	public void markChanged() {
		this.changed = true;
	}

	public boolean hasChanges() {
		return this.changed;
	}
}
