package LorbeVel;

/** 空值或空字符串格式化为空字符串；否则交给 StringUtils.normalize 转换。
 
 */
public class NullSafeFormatter extends AttributeFormatter2
implements Formatter {

    @Override
    public String formatValue(String value, String[] formatArgs) throws ConnectorException
    {
        // Null and empty input both yield "" and never reach normalize.
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        return StringUtils.normalize(value);
    }
}
