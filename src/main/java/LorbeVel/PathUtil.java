package LorbeVel;

public class PathUtil {

	public static String WILDCARD = "%";

	/**
	 * Drops the last segments tokens; a count at or above the token total gives an empty string.
	 * For "/a/b/c" with 1 the result is "/a/b", if empty tokens are skipped.
	 */
	public static String truncatePath(String path, int segments){
		
		// tokenize
		String[] tokens = StringUtils.split(path, true, "/");
		StringBuilder partialPath = new StringBuilder();

		// iterate and build relative path
		for(int i=0; i<tokens.length - segments; i++){

			partialPath.append("/").append(tokens[i]);
		}
		return partialPath.toString();
	}
	
	public static String extractSegment(String path, String child, boolean append) throws Exception {
		
		return extractSegmentFlagged(path, child, append, false);
	}

	public static String extractSegmentFlagged(
		String path, 
		String child,
		boolean append,
		boolean setFlag) throws Exception {
		
		return extractSegmentSuffixed(path, child, append, setFlag, WILDCARD);
	}

	/**
	 * Returns the text after the last slash; with append set and a last segment equal to wildCard,
	 * returns the parent segment, with child and "child" added when setFlag is set.
	 */
	public static String extractSegmentSuffixed(
		String path, 
		String child, 
		boolean append, 
		boolean setFlag, 
		String wildCard) throws Exception{

		// find last incidence
		int i = path.lastIndexOf((int)'/');
		
		// segment name
		String segmentName = path.substring(i+1);

		// check if flagging required 
		if(append && segmentName.equals(wildCard)){
			
			// get the parent
			String parent = path.substring(0, i);
			
			// get the parent URI
			i = parent.lastIndexOf((int)'/');
			
			// set parent name
			segmentName = parent.substring(i + 1);

			// add the flag
			if(setFlag){
				
				segmentName += child + "child";

			}
		}
		
		return segmentName;
	}
	

	/** The form names of case-insensitive items are kept in. */
	public static String normalizeCase(String name) {
		return name == null ? null : name.toLowerCase();
	}

	public static java.util.Enumeration keys(java.util.Map map) {
		return ItemUtils.keys(map);
	}

	public static boolean isEmpty(String s) {
		return ItemUtils.isEmpty(s);
	}

	public static String combine(String dir, String name) {
		return ItemUtils.combinePath(dir, name);
	}

	/** Whether value equals expected, ignoring case; false for a null value. */
	public static boolean matches(String value, String expected) {
		return value != null && value.equalsIgnoreCase(expected);
	}

	/** The name an operation object is called by: its class name. */
	public static String nameOf(Object operation) {
		return operation == null ? null : operation.getClass().getSimpleName();
	}

	/**
	 * Splits an operation call "name?a=1&b=2" into its name, which is returned, and its parameters,
	 * which are added to params URL-decoded; a call without "?" has no parameters.
	 */
	public static String parse(String call, AttributeItem params) throws ODataException {
		int q = call.indexOf('?');
		if (q < 0) {
			return call.trim();
		}
		for (String pair : call.substring(q + 1).split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.addAttribute(StringUtils.urlDecode(name), StringUtils.urlDecode(value));
		}
		return call.substring(0, q).trim();
	}

	/** The code errors of the operation called by query are reported under. */
	public static String errorCode(String query) {
		return query == null || query.length() == 0 ? "rsb:call" : query;
	}
}
