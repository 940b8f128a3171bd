package LorbeVel;

/** 将值格式化为布尔值；第一个格式参数为 "true"（不区分大小写）时默认值为 true，否则为 false。
 **/
public class BooleanFormatter extends AttributeFormatter2
implements Formatter {

    /**{@inheritDoc}*/
    @Override
    public String formatValue(String value, String[] formatArgs)
            throws ConnectorException
    {
        boolean defaultVal = false;
        if (formatArgs != null && formatArgs.length > 0) {
            // Only an exact case-insensitive "true" sets the default; anything else leaves it
            // false.
            if ("true".equals(formatArgs[0].toLowerCase())) {
                defaultVal = true;
            }
        }
        return StringUtils.formatBoolean(value, defaultVal);
    }
}
