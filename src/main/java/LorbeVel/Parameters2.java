package LorbeVel;

/**
 * A reader of SQL tokens (keywords, names, literals and punctuation) over a statement text.
 */
public interface Parameters2 {
}
