package LorbeVel;

/**
 * A row of the evaluation: the values of its columns by position.
 */
public interface Target
{
    /** The number of values in the row. */
    int size();

    /** The value at the given position. */
    Row getValue(int index);

    /** Replaces the value at the given position; returns the value it replaced. */
    Row set(int index, Row value);

    /** The id of the row. */
    int getId();

    /** The number of leading values that make up the row's prefix. */
    int getPrefixLength();

    /** Appends a value to the row. */
    boolean add(Row value);
}
