package LorbeVel;

// 对值进行转义的函数
public class EscapingFunction
        extends BaseFormatter
        implements Formatter {

    /**
     * fieldRaw is ignored, and only rawValue is escaped.
     */
    @Override
    public String formatValue(String rawValue, String[] fieldRaw) throws ConnectorException {
        return StringUtils.escapeValue(rawValue);
    }

}
