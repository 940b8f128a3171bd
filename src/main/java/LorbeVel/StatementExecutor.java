package LorbeVel;

public abstract class StatementExecutor implements RequestHandler {


    // - Fields -

    private AbstractQueryExecutor owner;
    private CallContext request;

    private RequestConfigurer result;


    // - Methods -

    public abstract RequestConfigurer createResult();

    public abstract void prepareExecution();

    void init(AbstractQueryExecutor owner, CallContext request) {
        this.owner = owner;
        this.request = request;
    }


    // - Interface Members -

    @Override
    public void execute() throws Exception {
        this.result = this.createResult();
        ConfigSession auth = this.owner.getRequestProcessor().resolveCredentials(this.request, null);
        this.owner.newFetchResultWith(auth, this.request.getArgument(), this.request.getProperties(), this.result).execute();
    }

    @Override
    public java.util.List<ConnectionProperties> complete() throws Exception
    {
        this.prepareExecution();
        java.util.List<ConnectionProperties> list = new java.util.ArrayList<ConnectionProperties>();
        return list;
    }


    public RequestConfigurer getResult() {
        return this.result;
    }
}
