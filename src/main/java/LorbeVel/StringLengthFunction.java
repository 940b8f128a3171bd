package LorbeVel;

public class StringLengthFunction extends BaseFormatter implements Formatter {
    @Override // LorbeVel.Formatter
    public String formatValue(String str, String[] strArr) throws ConnectorException {
        // Null and empty input both give length 0.
        if (CommonUtils.isNullOrEmpty(str)) {
            return CommonUtils.formatInt(0);
        }
        return CommonUtils.formatInt(str.length());
    }
}
