package LorbeVel;

/**
 * Combines Row and Clause into one type with no members of its own.
 */
interface CombinedHandle
    extends Row, Clause
{

}
