package LorbeVel;

/**
 * The code table of a code state; it holds nothing of its own yet.
 */
class CodeTable {
}
