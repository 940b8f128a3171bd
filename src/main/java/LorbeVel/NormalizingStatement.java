package LorbeVel;

final class NormalizingStatement
    extends QueryRewriter
{
    private SchemaAccess connection;

    public NormalizingStatement(QueryRewriter next,
        SchemaAccess connection)
    {
        super(next);
        this.connection = connection;
    }

    /**
     * Applies the configured value normalizer and then always passes the query along the chain.
     */
    @Override
    public ExprParser rewrite(ExprParser query)
    {
        ValueNormalizer normalizer = ValueNormalizer.fromOptions(
            ApiOperationRegistry.providerOptions.getValue(ConnectionProperty2.NormalizationOptions,
                new String[0]));

        if (normalizer != null)
        {
            try
            {
                // A failing normalizer is logged and not thrown, so the query continues through
                // the chain unnormalized.
                query.applyNormalizer(normalizer, this.connection);
            }
            catch (Exception e)
            {
                if (logger != null)
                {
                    logger.log(2, this.logSource,
                        StringUtils.formatException(e));
                }
            }
        }

        if (this.next != null)
        {
            return this.next.rewrite(query);
        }

        return query;
    }
}
