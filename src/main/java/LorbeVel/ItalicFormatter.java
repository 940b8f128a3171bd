package LorbeVel;

public class ItalicFormatter extends BaseFormatter implements Formatter {
    @Override
    public String formatValue(String value, String[] args) throws ConnectorException {
        // The value is wrapped as is, with no escaping; args are ignored.
        return "<i>" + value + "</i>";
    }
}
