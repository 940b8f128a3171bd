package LorbeVel;

/*
    A connection table source that verifies the OData response of the configured URL.
*/
class ODataValidator extends ODataTableSource implements Authenticator {

    /**
     * Set only from the first headers callback; configure fails unless that callback marked the
     * response valid.
     */
    private boolean validated = false;
    private boolean firstCall = true;

    @Override
    public void configure (final ConfigSession session) throws ODataException {
        super.beginConfigure (session);
        this.hasMore = false;
        // Headers must go to the output so onHeaders receives them during completeConfigure.
        ODataHelper.prepare (session, settings);
        settings.set ("addHeadersToOutput", "true");
        super.completeConfigure (session);
        if (!this.validated) {
            throw ODataErrors.newError (327683, "The OData response could not be validated. Make sure the URL is a valid API Server resource url.");
        }
    }

    @Override
    public String getName () {
        return super.getName ();
    }

    @Override
    public void onHeaders (final Parameters headers) throws ODataException {
        // Only the first headers callback decides validity; later calls only track tables.
        if (this.firstCall) {
            this.validated = ODataHelper.check (headers);
            this.firstCall = false;
        }
        // The call fails only if no callback so far has reported a table and this one has no
        // "href" entry.
        if ((0 == headers.count ("href")) && !this.tablesFound) {
            throw ODataErrors.newError (0, "The server did not return any tables.");
        }
        this.tablesFound = true;
    }

}
