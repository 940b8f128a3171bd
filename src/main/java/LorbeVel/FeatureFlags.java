package LorbeVel;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The properties of a call that derived calls take over: the names of the call attributes copied to
 * them and whether the call's data is read only. Also answers whether a numbered engine feature is
 * on: every feature is on unless its number is listed (comma separated) in the system property
 * LorbeVel.disabledFeatures.
 */
class FeatureFlags {
	private static final Set<Integer> DISABLED = readDisabled(System.getProperty("LorbeVel.disabledFeatures"));

	/** The names of the call attributes copied to derived calls. */
	Vector names = new Vector();

	/** The call's data must not be changed by those that read it. */
	boolean readOnly;

	private static Set<Integer> readDisabled(String list) {
		Set<Integer> disabled = new HashSet<Integer>();
		if (list != null) {
			for (String part : list.split(",")) {
				try {
					disabled.add(Integer.valueOf(part.trim()));
				} catch (NumberFormatException e) {
					// not a feature number
				}
			}
		}
		return disabled;
	}

	static boolean isEnabled(int feature) {
		return !DISABLED.contains(feature);
	}

	/** A copy of the properties; an empty set of properties for null. */
	static FeatureFlags copyOf(FeatureFlags original) {
		FeatureFlags copy = new FeatureFlags();
		if (original != null) {
			copy.names = new Vector(original.names);
			copy.readOnly = original.readOnly;
		}
		return copy;
	}
}
