package LorbeVel;

import java.util.regex.Pattern;

/**
 * Thin wrapper over java.util.regex with numeric option bits.
 */
public class RegexMatcher
  {
  private int flags = 0;
  private Pattern pattern = null;
  public RegexMatcher(String regularExpression)
    {
    this(regularExpression, 0);
    }
  public RegexMatcher(String regularExpression,int compileFlags)
    {
    flags = 0;
    // Bit 1 (DOTALL) takes precedence over bit 2 (MULTILINE), so passing 3 enables DOTALL only.
    if ((compileFlags & 1) == 1)
      {
      flags |= Pattern.DOTALL;
      }
    else if ((compileFlags & 2) == 2)
      {
      flags |= Pattern.MULTILINE;
      }
    // Bit 4 adds case-insensitivity independently, for example 5 gives DOTALL plus
    // CASE_INSENSITIVE.
    if ((compileFlags & 4) == 4)
      {
      flags |= Pattern.CASE_INSENSITIVE;
      }
    pattern = Pattern.compile(regularExpression, flags);
    }
  public boolean matches(String input)
    {
    // The whole input must match, not just a substring of it.
    return pattern.matcher(input).matches();
    }
  public RegexMatch matcher(String input)
    {
    return new RegexMatch(input, pattern.matcher(input));
    }
  }
