package LorbeVel;

/**
 * How the value rows of an IN condition are pushed (WhereClause.buildInSet): as IN conditions of
 * at most getBatchSize rows each (-1: one condition for all rows) when batched, else as one
 * equality conjunction per row; unique when the rows are known to be distinct.
 */
interface InSpec
{
    boolean isUnique();

    boolean isBatched();

    int getBatchSize();
}
