package LorbeVel;

/**
 * Counts visits and path matches for an end element, so a path pattern can check an occurrence
 * count against them.
 */
class PathMatcher2 {
	private ElementState start;
	private ElementState end;
	private int visitCount;
	private TextBuffer3 buffer;
	private int matchCount;
	private int limit;
	
	public PathMatcher2() {
		buffer = new TextBuffer3();
		reset();
	}
	
	public void reset() {
		buffer.clear();
		visitCount = 0;
		matchCount = 0;
		// -1 means no limit is set.
		limit = -1;
		start = null;
		end = null;
	}
	
	public int getLimit() {
		return limit;
	}
	
	public ElementState getStart() {
		return start;
	}
	
	public ElementState getEnd() {
		return end;
	}
	
	public void setLimit(int value) {
		limit = value;
	}
	
	public void setStart(ElementState value) {
		start = value;
	}
	
	public void addPathSegment(String s) {
		buffer.append(s);
	}
	
	public void setEnd(ElementState value) {
		end = value;
		visitCount++;
		// visitCount grows on every call, matchCount only when the collected path matches the new
		// end element; an empty buffer never matches.
		if (buffer.length() > 0 && pathMatches(value, buffer.getText())) {
			matchCount++;
		}
	}
	
	public boolean matches(ElementState current, PathPatternParser parser) {
		if (end != current) {
			return false;
		}
		
		if (parser.hasRemainder() && !pathMatches(current, parser.getPathRemainder())) {
			return false;
		}
		
        if (parser.hasMatch()) {
        	if (!parser.hasRemainder()) {
        		// Without a remainder the matched length is compared with visits; with a remainder
        		// it is compared with path matches.
        		if (visitCount != parser.getMatchedLength()) {
        			return false;
        		}
        	}
        	else if (matchCount != parser.getMatchedLength()) {
        		return false;
            }
        }
        
        if (parser.hasBothParts()) {
        	if (!parser.matchesHead(current)) {
        		return false;
        	}
        }
        
		return true;
	}
	
	private boolean pathMatches(ElementState start, String path) {
		// Determine if it matches in whole
		TextBuffer3 remainderBuffer = new TextBuffer3();
		remainderBuffer.append(path);
		if (remainderBuffer.equals(start.getLabel())) {
			return true;
		}
		
		// Otherwise try the path after a ':' separator
		TextBuffer3 buffer = new TextBuffer3();

		buffer.add(start.getLabel());

		TextBuffer3 last = new TextBuffer3();
		last.add(":");
		last.add(remainderBuffer.getText());
		
		// Matches when the label begins with ":" followed by the path and is strictly longer than
		// that prefix.
		if (last.length() < buffer.length()) {
			if (buffer.startsWith(last.getText())) {
				return true;
			}
		}
		
		return false;
	}
}
