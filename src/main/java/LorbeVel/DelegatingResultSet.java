package LorbeVel;

/**
 * Passes parameter and value lookups to the wrapped result set when it supports them, and answers
 * empty otherwise.
 */
public class DelegatingResultSet extends DelegatingFilter implements OutputParameters {
    /** The connection the reads are counted for. */
    protected final ConnectionContext2 context;
    /** Counts the reads; null when nothing is counted. */
    protected final LicenseInfo monitor;
    /** True during a validation pass, whose reads are not counted. */
    protected boolean validate;

    public DelegatingResultSet(ConnectionContext2 caller, ResultSet2 delegate, LicenseInfo license) {
        super(delegate);
        this.context = caller;
        this.monitor = license;
    }

    @Override
    public Parameter2[] getParameters() {
        // Returns an empty array rather than null when the delegate has no parameters.
        return (delegate instanceof OutputParameters) ? ((OutputParameters) delegate).getParameters() : new Parameter2[0];
    }

    @Override
    public Object getValueByName(String name, int records) throws Exception {
        if (delegate instanceof OutputParameters) {
            // Each read is counted with the monitor unless it is a validation pass; reads that
            // fall back to null are not counted.
            if (monitor != null && !validate) {
                monitor.track(context, 3, 1);
            }
            return ((OutputParameters) delegate).getValueByName(name, records);
        }
        return null;
    }

    @Override
    public Object getReturnValue(int index) throws Exception {
        if (delegate instanceof OutputParameters) {
            if (monitor != null && !validate) {
                monitor.track(context, 3, 1);
            }
            return ((OutputParameters) delegate).getReturnValue(index);
        }
        return null;
    }
}
