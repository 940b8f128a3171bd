package LorbeVel;

/**
 * The bound a range term (Term.Range) may carry; no code in the tree reads a member of it.
 */
public class TermBound
{
}
