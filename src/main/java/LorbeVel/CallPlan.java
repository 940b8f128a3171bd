package LorbeVel;

public final class CallPlan
{
    public final ExprParser request;
    public final ColumnSpec[] headers;
    /**
     * Unlike request and headers, this field is not final and is set after construction.
     */
    public ColumnSpec[] results;
    
    public CallPlan(ExprParser request, ColumnSpec[] headers)
    {
        this.request = request;
        this.headers = headers;
    }
}
