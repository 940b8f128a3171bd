package LorbeVel;

import java.sql.Types;

/**
 * The type mapper of a connection that registers none: the default sizes of SqlTypes, with the
 * connection's size settings (DefaultColumnSize, BooleanColumnSize, DateTimeColumnSize,
 * DateColumnSize, TimeColumnSize, DefaultDecimalPrecision, DefaultDecimalScale,
 * DefaultTimestampScale) in place of the defaults, precisions capped at MaxPrecision and key
 * column sizes at MaxKeyColumnSize.
 */
class DefaultTypeMapper extends TypeMapper3
{
    private final Connection2 connection;

    DefaultTypeMapper(Connection2 connection)
    {
        this.connection = connection;
    }

    @Override
    public ResolvedType createObject(int sqlType, Object length, Object precision, Object scale)
    {
        return createObjectFlagged(sqlType, length, precision, scale, false);
    }

    /**
     * Length, precision and scale of the type; a size not given (null, empty or negative) comes
     * from the connection's setting, else the type's default. A key (or referencing) column's
     * size is capped at MaxKeyColumnSize.
     */
    @Override
    public ResolvedType createObjectFlagged(int sqlType, Object length, Object precision, Object scale, boolean isKey)
    {
        ConnectionProperties3 settings = loaded();
        boolean decimal = SqlTypes.isDecimal(sqlType);
        String l = text(length);
        String p = text(precision);
        String s = text(scale);
        if (l == null)
            l = text(lengthSetting(settings, sqlType));
        if (p == null && decimal)
            p = text(settings.defaultDecimalPrecision);
        if (s == null)
            s = text(decimal ? settings.defaultDecimalScale
                    : sqlType == Types.TIMESTAMP ? settings.defaultTimestampScale : null);
        int[] sizes = SqlTypes.getDefaults(connection, sqlType, l, p, s, false);
        if (decimal && settings.maxPrecision != null && sizes[1] > settings.maxPrecision) {
            sizes[1] = settings.maxPrecision;
            sizes[0] = sizes[1] + 2;
            sizes[2] = Math.min(sizes[2], sizes[1]);
        }
        if (isKey && settings.maxKeyColumnSize != null && !decimal && !SqlTypes.isNumeric(sqlType)) {
            sizes[0] = Math.min(sizes[0], settings.maxKeyColumnSize);
            sizes[1] = Math.min(sizes[1], settings.maxKeyColumnSize);
        }
        return new ResolvedType(sqlType, sizes[0], sizes[1], sizes[2]);
    }

    /** A stream column sizes as any other column of its type. */
    @Override
    public ResolvedType createStream(int sqlType, Object length, Object precision, Object scale, boolean isKey)
    {
        return createObjectFlagged(sqlType, length, precision, scale, isKey);
    }

    /** As createObject; -1 marks a size not given. */
    @Override
    public ResolvedType createRange(int sqlType, int length, int precision, int scale)
    {
        return createObjectFlagged(sqlType, length, precision, scale, false);
    }

    /**
     * The column size of a value of the base type shown as the named type: its length when
     * known, else the named type's size.
     */
    @Override
    public int lookupNamed(int baseType, int length, int radix, String typeName, boolean isKey)
    {
        return length > 0 ? length : createObjectFlagged(SqlTypes.getTypeCode(typeName), null, null, null, isKey).length;
    }

    /** The radix of the type's values: 10 for number types, else 0. */
    @Override
    public int getKind(int sqlType)
    {
        return TypeLimits.radixOf(sqlType);
    }

    /** The column (display) size of the type. */
    @Override
    public int getSize(int sqlType)
    {
        return createObject(sqlType, null, null, null).length;
    }

    /** The scale of the type. */
    @Override
    public int getOffset(int sqlType)
    {
        return createObject(sqlType, null, null, null).scale;
    }

    /** The precision of the type. */
    @Override
    public int getCount(int sqlType)
    {
        return createObject(sqlType, null, null, null).precision;
    }

    /** DefaultDecimalPrecision for a decimal result, else 0 (no minimum). */
    @Override
    public int getMinPrecision(int dataType)
    {
        Integer min = SqlTypes.isDecimal(dataType) ? loaded().defaultDecimalPrecision : null;
        return min == null ? 0 : min;
    }

    /** DefaultDecimalScale for a decimal result, else 0 (no minimum). */
    @Override
    public int getMinScale(int dataType)
    {
        Integer min = SqlTypes.isDecimal(dataType) ? loaded().defaultDecimalScale : null;
        return min == null ? 0 : min;
    }

    private ConnectionProperties3 loaded()
    {
        connection.properties.loadSettings(connection);
        return connection.properties;
    }

    /** The connection's size setting for the type: none for number types. */
    private static Integer lengthSetting(ConnectionProperties3 settings, int sqlType)
    {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return settings.booleanColumnSize;
            case Types.DATE:
                return settings.dateColumnSize;
            case Types.TIME:
                return settings.timeColumnSize;
            case Types.TIMESTAMP:
                return settings.dateTimeColumnSize;
            default:
                return SqlTypes.isNumeric(sqlType) || SqlTypes.isDecimal(sqlType) ? null : settings.defaultColumnSize;
        }
    }

    /** A size as text; null for none (null, empty or negative). */
    private static String text(Object value)
    {
        String text = value == null ? null : value.toString().trim();
        return text == null || text.isEmpty() || text.startsWith("-") ? null : text;
    }
}
