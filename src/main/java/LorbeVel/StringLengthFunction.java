package LorbeVel;

public class StringLengthFunction extends BaseFormatter implements Formatter {
    @Override // LorbeVel.Formatter
    public String formatValue(String value, String[] options) throws ConnectorException {
        // Null and empty input both give length 0.
        if (CommonUtils.isNullOrEmpty(value)) {
            return CommonUtils.formatInt(0);
        }
        return CommonUtils.formatInt(value.length());
    }
}
