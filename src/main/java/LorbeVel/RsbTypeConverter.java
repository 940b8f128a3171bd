package LorbeVel;

/**
 * 类型转换器：按 <code>ConnectionProperty2.UseRSBTime</code> 设置创建；
 * 字符类型目标按列的数据类型转换，其他目标交给基础转换。
 */

public class RsbTypeConverter extends TypeConverterBase {

    /**
     * 使用给定参数创建类型转换器
     *
     * @param source  实例 ，类型为<code>SettingsProvider2</code>
     * @param extension - 将要使用的COLUMN SPEC实例。
     * @return 一个可能配置适当的类型转换器实例。
     * @throws ConnectorException 创建失败时。
     * @throws IllegalArgumentException 如果<code>conn</code>为<code>null</code>
     * @see ConnectionProperty2#UseRSBTime
     */
    public static RsbTypeConverter create(
            SettingsProvider2 source,
            ColumnSpec extension)
            throws ConnectorException {
        // Fails before any registry is built if source is null.
        if (source == null)
            throw new IllegalArgumentException(
                    "Parameter conn is null");
        ConverterRegistry dt =
                createDateTimeRegistry(source);
        ConverterRegistry jdbc =
                createJdbcRegistry(source);
        RsbTypeConverter customTypeMap = new RsbTypeConverter();
        boolean jcalToGreg =
                source.getBoolean(
                        ConnectionProperty2.UseRSBTime,
                        false);
        // Must be set before initialize, which receives the column spec and both registries.
        customTypeMap.setUseRsbTime(jcalToGreg);
        customTypeMap.initialize(extension, dt, jdbc);
        return customTypeMap;
    }

    /**
     * 目标类型不是字符类型（12、1）时交给基础转换；否则按列的数据类型
     * （考虑 IsUnsigned）转换，二进制类型（-2、-3）和字符类型的列值原样返回。
     *
     * @param value  要转换的值。
     * @param type   目标值类型。
     * @param target 目标大小；-1 时使用列的大小。
     * @return 调整的值。
     * @throws ConnectorException 转换失败时。
     */
    @Override
    public Object convertValue(
            Object value,
            int type,
            int target)
            throws ConnectorException {
        // Targets other than types 1 and 12 bypass the column spec entirely.
        if (type != 1 &&
            type != 12) {
            return fallbackConverter.convert(
                    value,
                    type,
                    target);
        }
        int dataType = columnSpec.getDataType();
        boolean isUnsigned = StringUtils.parseBoolean(
                                 columnSpec.getProperty(
                                         "IsUnsigned"),
                                 false);
        // The unsigned flag can remap the column type before the checks below.
        if (isUnsigned)
            dataType = TypeMapper.
                               mapUnsignedType(dataType);
        // Binary columns (-2, -3) and character columns are returned unconverted.
        if (dataType != -2 &&
            dataType != -3) {
            if (dataType ==
                1 ||
                dataType ==
                12)
                return value;
            int size = target;
            // A target of -1 means the column's declared size is used.
            if (size ==
                -1) {
                size = columnSpec.getSize();
            }
            // Converts to the column's own type first, then through the result converter.
            value =
                    fallbackConverter.convert(
                            value,
                            dataType,
                            size);
            value =
                    resultConverter.
                            convert(
                                    value);
            return value;
        }
        return value;
    }
}
