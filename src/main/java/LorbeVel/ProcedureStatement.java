package LorbeVel;

/**
 * A statement that calls a stored procedure, with the procedure's parameters as they were read
 * from its metadata and matched to the call's arguments.
 */
public abstract class ProcedureStatement extends BaseStatement2
{
    protected ProcedureParameters procedureParameters;

    public ProcedureParameters getParameters()
    {
        return this.procedureParameters;
    }
}
