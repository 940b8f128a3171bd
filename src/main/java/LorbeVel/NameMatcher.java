package LorbeVel;

/**
 * Matches a name using simple pattern matching or via regex depending on
 * the options set.
 */
public class NameMatcher implements Comparable {

	private final String pattern;
	private final ExpressionType.MatchType kind;
	private final DefaultScope          priority;
	private RegexMatcher regex;
	
	public NameMatcher(String pattern, ExpressionType.MatchType kind, DefaultScope priority)
	{
		this.pattern              = pattern;
		this.priority             = priority;
		this.kind                 = kind;

		if (this.kind == ExpressionType.MatchType.Pattern) {
			regex = new RegexMatcher(this.pattern);
		}
	}

	/**
	 * Ordering uses only the priority value, so matchers of equal priority compare as equal
	 * whatever their patterns.
	 */
	public int comparePriority(NameMatcher other)
	{
		return Integer.compare(this.priority.getValue(), other.priority.getValue());
	}

	public DefaultScope getPriority() {
		return priority;
	}

	public boolean matches(String value) {

		switch (kind) {
			case Pattern:
			    return regex.matches(value);
			case Literal:
				// A Literal match uses StringUtils.isEqual without the extra flag that the other
				// string match kinds pass.
				return StringUtils.isEqual(pattern,value);
			case Contains:
				return StringUtils.contains(value,pattern,true);
			case StartsWith:
				return StringUtils.startsWith(value,pattern,true);
			case EndsWith:
				return StringUtils.endsWith(value,pattern,true);
			default:
				return false;
		}

	}

	@Override
	public int compareTo(Object o) {
		return comparePriority((NameMatcher)o);
	}
	
}
