package LorbeVel;

class ParseState2
{

/**
 * Current nesting depth and the names seen during parsing, shared as mutable state.
 */
public int depth = 0;

public String[] names = new String[0];
}
