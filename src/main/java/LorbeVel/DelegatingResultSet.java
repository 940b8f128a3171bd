package LorbeVel;

/**
 * Passes parameter and value lookups to the wrapped result set when it supports them, and answers
 * empty otherwise.
 */
public class DelegatingResultSet extends ResultSetWrapper implements ParameterizedResultSet {

    public DelegatingResultSet(ConnectionContext2 caller, ResultSet2 delegate, LicenseInfo license) {
        super(caller, delegate, license);
    }

    @Override
    public ParameterInfo[] getParameters() {
        // Returns an empty array rather than null when the delegate has no parameters.
        return (delegate instanceof ParameterizedResultSet) ? ((ParameterizedResultSet) delegate).getParameters() : new ParameterInfo[0];
    }

    @Override
    public Object getValue(String name, int records) throws Exception {
        if (delegate instanceof ParameterizedResultSet) {
            // Each read is counted with the monitor unless it is a validation pass; reads that
            // fall back to null are not counted.
            if (monitor != null && !validate) {
                monitor.track(context, 3, 1);
            }
            return ((ParameterizedResultSet) delegate).getValue(name, records);
        }
        return null;
    }

    @Override
    public Object getValueAt(int index) throws Exception {
        if (delegate instanceof ParameterizedResultSet) {
            if (monitor != null && !validate) {
                monitor.track(context, 3, 1);
            }
            return ((ParameterizedResultSet) delegate).getValueAt(index);
        }
        return null;
    }
}
