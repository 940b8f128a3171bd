package LorbeVel;

/**
 * A pseudo or version column of a table as the metadata calls return it. No data source of this
 * driver reports such columns, so the calls return none.
 */
public final class PseudoColumn
{
    private PseudoColumn()
    {
    }
}
