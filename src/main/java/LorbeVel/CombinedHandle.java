package LorbeVel;

/**
 * Combines Row and Clause into one type. Members both declare stay abstract here, so an
 * implementation gives them once.
 */
interface CombinedHandle
    extends Row, Clause
{
    boolean isComplete();

    int getTypeCode();

    int getIndex();
}
