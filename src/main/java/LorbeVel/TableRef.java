package LorbeVel;

/**
 * A table reference of a query: another name of {@link TableName}, which {@link Expression}
 * implements.
 */
public abstract class TableRef extends TableName
{
}
