package LorbeVel;

public abstract class StatementExecutor extends RequestStatement {


    // - Fields -

    private AbstractQueryExecutor owner;
    private CallContext request;

    private RequestConfigurer result;


    // - Methods -

    /** The processor, session and source come with the call given to init, not here. */
    protected StatementExecutor() {
        // The owner and request arrive only through init. Calling execute before init fails on the
        // null owner.
        super(null, null, null, null);
    }

    public abstract RequestConfigurer createResult();

    public abstract void prepareExecution();

    void init(AbstractQueryExecutor owner, CallContext request) {
        this.owner = owner;
        this.request = request;
    }


    // - Interface Members -

    @Override
    public void execute() throws Exception {
        // A new result is created on every run, replacing what getResult returned before.
        this.result = this.createResult();
        ConfigSession auth = this.owner.getRequestProcessor().resolveCredentials(this.request, null);
        this.owner.newFetchResultWith(auth, this.request.getArgument(), this.request.getProperties(), this.result).execute();
    }

    @Override
    public java.util.List<Parameters> getRows() throws Exception
    {
        // This only runs prepareExecution. The returned list is always empty; the rows come from
        // execute.
        this.prepareExecution();
        return new java.util.ArrayList<Parameters>();
    }

    /** Nothing is held between runs but the result, which the owner reads with getResult. */
    @Override
    public void release() {
    }


    public RequestConfigurer getResult() {
        return this.result;
    }
}
