package LorbeVel;

import java.util.List;

/**
 * Table iterator whose rows and opening step are taken from its first child clause.
 */
class DelegatingTableIterator
    extends QueryTableIterator
{

    //
    // Constructors
    //

    public DelegatingTableIterator(BinaryExpression cursor,
        ConnectionPool connection)
    {
        super(cursor, connection);
    }

    @Override
    protected ColumnSpec createTableSpec(QueryContext3 context)
        throws Exception
    {
        // Create table specification.
        ResolvedType datatypes = ResolvedType.DEFAULT;
        // Table spec with no catalog or schema, built from the collection and storage names and
        // the default type mappings.
        return new ColumnSpec(
            (-1),
            "",
            "",
            (String)null,
            (String)null,
            this.getCollectionName(),
            this.storageName,
            datatypes.nameType,
            0,
            datatypes.binaryType,
            datatypes.textType,
            datatypes.shortTextType,
            false,
            false,
            false,
            true,
            true,
            false,
            false,
            (String)null,
            (String)null,
            (List)null);
    }

    //=========================================================================

    /**
     ** Open the iterator and its first clause.
     **
     ** @param context
     **/
    @Override
    public void open(QueryContext3 context)
        throws Exception
    {
        // Call superclass implementation to initialize context.
        super.open(context);

        // Assumes at least one child clause; with no children get(0) throws.
        Clause clause = (Clause)getChildren().get(0);

        // open() the clause.
        clause.open(context);
    }

    // Rows come from the first clause.
    @Override
    protected Row createIterator(Target target, ColumnSpec definition,
        boolean useCursors)
        throws Exception
    {
        Clause clause = (Clause)getChildren().get(0);
        return clause.createRow(target);
    }
}
