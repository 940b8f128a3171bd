package LorbeVel;

import java.util.regex.Pattern;

class PatternMatcher{

	private int flags = 0;
	private Pattern pattern = null;
	
	public PatternMatcher(String regex) {
	    this(regex, 0);
	  }

	  public PatternMatcher(String regex, int options) {
	    flags=0;
	    // Bit 0x1 maps to Pattern.DOTALL; 0x2 maps to MULTILINE only when 0x1 is unset. Bit 0x4
	    // adds CASE_INSENSITIVE.
	    if ((options & 0x1) == 1){
	      flags |= 32;}
	    else if ((options & 0x2) == 2)
	      flags |= 8;
	  
	    if ((options & 0x4) == 4)
	      flags |= 2;

	    pattern = Pattern.compile(regex, flags);
	  }

	  public MatchIterator matcher(String input)
	  {
	    return new MatchIterator(input, pattern.matcher(input));
	  }
}
