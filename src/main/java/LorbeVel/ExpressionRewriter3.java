package LorbeVel;

/**
 * Folds a WHERE clause into the filter for selects that have no tables, then hands the tree to the
 * next rewriter in the chain.
 */
final class ExpressionRewriter3 extends QueryRewriter
{
    public ExpressionRewriter3( QueryRewriter rewriter )
    {
        super( rewriter );
    }

    @Override
    public ExprParser rewrite( ExprParser out )
    {
        // Any failure while rewriting is logged and swallowed, so the chain still runs and the
        // input tree is passed on unchanged.
        try
        {
            rewriteNode( (AbstractDatabaseCatalog)out.getRoot() );
        }
        catch( Exception e )
        {
            if( logger != null )
            {
                logger.log( 2, logSource, StringUtils.errorMessage( e ) );
            }
        }

        if( next != null )
        {
            return next.rewrite( out );
        }
        return out;
    }

    private void rewriteNode( AbstractDatabaseCatalog node ) throws Exception
    {
        // Set operations are walked on both sides so every nested select is visited, however deep.
        if( node instanceof SetOperationQuery )
        {
            //recurse into both sides of the set operation
            rewriteNode( (AbstractDatabaseCatalog)((SetOperationQuery)node).getLeft() );
            rewriteNode( (AbstractDatabaseCatalog)((SetOperationQuery)node).getRight() );
        }

        if( node instanceof SelectNode )
        {
            SelectNode select = (SelectNode)node;
            // Only selects with no tables are rewritten; with tables present the WHERE clause is
            // left as is.
            if( select.getWhere() != null && select.getTables().size() == 0 )
            {
                // rewrite the where clause against the select columns and merge it into the filter
                select.setFilter( (Condition)ColumnFilter.combine( select.getFilter(), ColumnFilter.rewrite( select.getWhere(), null, new RuleMatcher( select.getColumns() ) ) ) );
                // The WHERE clause is cleared only after its rewritten form has been merged into
                // the filter, so the condition is never lost or applied twice.
                select.setWhere( (Condition)null );
            }
        }
    }

    /**
     * Replaces column references whose name equals a select column's alias with that column's
     * expression.
     */
    class RuleMatcher implements ExpressionMatcher
    {
        private ColumnList<Column> rules;

        public RuleMatcher( ColumnList<Column> out )
        {
            rules = out;
        }

        @Override
        public boolean matches( Expression2 expr, Expression2 parent )
        {
            if( expr instanceof ColumnRef )
            {
                Column ref = (Column)expr;

                for( int i = 0; i < rules.size(); i++ )
                {
                    // The first column whose alias matches wins; later duplicates of the same
                    // alias are ignored.
                    if( StringUtils.areEqual( ref.getName(), rules.get( i ).getAlias() ) )
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public Expression2 rewrite( Expression2 expr, Expression2 parent )
        {
            Column rule = null;
            Column ref = (Column)expr;

            for( int i = 0; i < rules.size(); i++ )
            {
                if( StringUtils.areEqual( ref.getName(), rules.get( i ).getAlias() ) )
                {
                    rule = rules.get( i );
                    break;
                }
            }

            // With no matching alias the expression comes back untouched.
            if( rule == null )
            {
                return expr;
            }

            // Some columns have to be wrapped before use; the wrapper is given no alias so the
            // replaced reference carries no name of its own.
            if( rule.hasAlias() )
            {
                // wrap the rule without an alias
                return new RecordBuilder().setAlias( (String)null ).setExpression( rule ).build();
            }
            return rule;
        }
    }
}
