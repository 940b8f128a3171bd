package LorbeVel;

import java.util.Hashtable;

public class CallContext
{

    /**
     * All fields are final; the properties table is stored as given.
     */
    private final ResultHandle owner;
    private final QueryRef request;
    private final ParamList target;
    private final int operationId;
    private final Object argument;                         // The argument passed by the caller.
    private final int index;
    private final CallType kind;                               // The kind of request that was made.
    private final Hashtable properties;


    /**
     * Stores a set of properties.
     */
    public CallContext(ResultHandle owner, QueryRef request, ParamList target, int operationId, Object argument, int index, CallType kind, Hashtable properties)
    {
        this.owner = owner;
        this.request = request;
        this.target = target;
        this.operationId = operationId;
        this.argument = argument;
        this.index = index;
        this.kind = kind;
        this.properties = properties;
    }

    /**
     * Creates a call-operation context for an argument, with an index of -1.
     *
     * @param stmt The argument.
     * @param putProps The properties.
     */
    public static CallContext ofArgument(String stmt, Hashtable putProps)
    {
        // Only the argument and properties are set; the references are null, the id 0 and the
        // index -1.
        return new CallContext(null, null, null, 0, stmt, -1, CallType.CALL_OPERATION, putProps);
    }

    public QueryRef getRequest()
    {
        return request;
    }

    public ResultHandle getOwner()
    {
        return owner;
    }

    public ParamList getTarget()
    {
        return target;
    }

    public int getOperationId()
    {
        return operationId;
    }

    public Object getArgument()
    {
        return argument;
    }

    public int getIndex()
    {
        return index;
    }

    public Hashtable getProperties()
    {
        return properties;
    }
}
