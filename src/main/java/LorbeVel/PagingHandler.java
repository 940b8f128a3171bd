package LorbeVel;

/**
 * Wraps the paging state of a request. Without declared output parameters
 * every method is a no-op.
 */
public class PagingHandler {

    private PagingInfo pager;

    /**
     * The query is read from the config object stored under "query".
     */
    public PagingHandler(Parameters declaredOutput, ConfigSession config) throws ConnectorException {
    	this(declaredOutput, (ExprParser)config.getObject("query"));
    }

    public PagingHandler(Parameters declaredOutput, Sql query) throws ConnectorException {
        // pager stays null, which makes every other method a no-op.
        if (declaredOutput == null)
            return;

        int offset = 0;
        int rowcount = 0;

        Node table = query == null ? null : query.getSelect();

        // Only load statements supply offset and row count; any other table starts at 0 and 0.
        if (table instanceof AbstractLoadStatement) {
            AbstractLoadStatement loadTable = (AbstractLoadStatement) table;

            offset = loadTable.getLowerValue();
            rowcount = loadTable.getUpperValue();
        }

        pager = new PagingInfo(declaredOutput, offset, rowcount);
    }

    public void applyParams(Parameters parameters, ConfigSession config) throws ConnectorException {
        applyPagingParams(parameters, config, false);
    }

	public void applyPagingParams(Parameters parameters, ConfigSession config, boolean provision) throws ConnectorException {
        // Paging type 0 or less means paging is off, so no parameters are written.
        if (pager == null || (parameters == null) || (config == null) || (pager.getPagingType() <= 0))
            return;

		pager.readCurrentOffset(config);
		pager.applyNextPage(parameters, provision);
        pager.writeRequestParams(parameters);
	}

    public void advancePage(Parameters parameters) throws ODataException {
        if (pager != null)
            pager.updateOffset(parameters);
    }

	/**
	 * Only token paging (type 2) is allowed; with no pager this does nothing.
	 */
	public void applyTokenPagingParams(Parameters parameters, ConfigSession config, boolean provision, Parameters pagingParams) throws ConnectorException {

		if (pager != null) {
			switch (pager.getPagingType()) {
				case 2:
					pager.readCurrentOffset(config);
					// Paging values go to pagingParams, while updateParams still acts on the
					// request parameters.
					pager.applyNextPage(pagingParams, provision);
					pager.writeRequestParams(parameters);
					break;

				default:
					throw new ConnectorException("HttpAdoPager", "SetPagingParams with both input and _input need only be called for TOKEN type");
			}
		}
    }

    public boolean hasNextPage(Parameters parameters) {
        // With no pager this always returns false.
        return pager != null && pager.hasMorePages(parameters);
    }
}
