package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

// Shared OData formatting, parsing, and naming helpers.
public class ODataFormatter {

    /**
     * Each known Edm name maps to itself, and unknown names are returned unchanged, so the result
     * always equals the input. A null input throws.
     */
    public static String normalizeEdmTypeName(String dataType) {
        String newType = dataType;
        if (dataType.equals("Edm.Binary")) {
            newType = "Edm.Binary";
        } else if (dataType.equals("Edm.Boolean")) {
            newType = "Edm.Boolean";
        } else if (dataType.equals("Edm.Byte")) {
            newType = "Edm.Byte";
        } else if (dataType.equals("Edm.Date")) {
            newType = "Edm.Date";
        } else if (dataType.equals("Edm.DateTime")) {
            newType = "Edm.DateTime";
        } else if (dataType.equals("Edm.DateTimeOffset")) {
            newType = "Edm.DateTimeOffset";
        } else if (dataType.equals("Edm.Decimal")) {
            newType = "Edm.Decimal";
        } else if (dataType.equals("Edm.Double")) {
            newType = "Edm.Double";
        } else if (dataType.equals("Edm.Int16")) {
            newType = "Edm.Int16";
        } else if (dataType.equals("Edm.Int32")) {
            newType = "Edm.Int32";
        } else if (dataType.equals("Edm.Int64")) {
            newType = "Edm.Int64";
        } else if (dataType.equals("Edm.SByte")) {
            newType = "Edm.SByte";
        } else if (dataType.equals("Edm.Single")) {
            newType = "Edm.Single";
        } else if (dataType.equals("Edm.String")) {
            newType = "Edm.String";
        } else if (dataType.equals("Edm.Time")) {
            newType = "Edm.Time";
        } else if (dataType.equals("Edm.TimeOfDay")) {
            newType = "Edm.TimeOfDay";
        }
        return newType;
    }

    /**
     * Formats a date or time value using patterns held in the type-info fields. The container
     * name, property name, namespace and entity name each act as the pattern for one type. The
     * pattern ODATA, in any case, selects the /Date(ms)/ form instead.
     */
    public static String formatValue(String value, String dataType, AbstractEdmTypeInfo padding) throws ODataException {
        String newValue;
        DateTimeValue dtv = null;
        if (dataType.equals("Edm.DateTime")) {
            if (StringUtils.isNullOrEmpty(padding.getTypeName())) {
                dtv = DateTimeValue.parse(value);
                if (!StringUtils.equalsIgnoreCase("ODATA", padding.getContainerName())) {
                    newValue = dtv.withoutZone().format(padding.getContainerName());
                } else {
                    newValue = formatJsonDate(dtv);
                }
            } else {
                // A non-empty type name is passed as the zone argument, so the value is rendered
                // in that zone rather than without one.
                newValue = DateTimeValue.parse(value).formatInZone(padding.getContainerName(), false, true, Locale.getDefault(), padding.getTypeName());
            }
        } else if (dataType.equals("Edm.DateTimeOffset")) {
            dtv = DateTimeValue.parse(value);
            if (!StringUtils.equalsIgnoreCase("ODATA", padding.getPropertyName())) {
                newValue = dtv.format(padding.getPropertyName());
            } else {
                newValue = formatJsonDate(dtv);
            }
        } else if (dataType.equals("Edm.Date")) {
            dtv = DateTimeValue.parse(value);
            if (!StringUtils.equalsIgnoreCase("ODATA", padding.getNameSpace())) {
                newValue = dtv.format(padding.getNameSpace());
            } else {
                newValue = formatJsonDate(dtv);
            }
        } else if (dataType.equals("Edm.Time")) {
            newValue = NumberFormatter.parse(value, Locale.getDefault()).format(padding.getEntityName());
        } else {
            newValue = DateTimeValue.parse(value).format(padding.getEntityName());
        }
        return newValue;
    }

    /**
     * An exception counts as recoverable unless it, its cause, or its chain is fatal.
     */
    public static boolean isRecoverableException(Exception ex) {
        if (DbException.isFatal(ex)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * For example, a time value of 1000 gives /Date(1000)/.
     */
    public static String formatJsonDate(DateTimeValue dtv) {
        StringBuilder sb = new StringBuilder(30);
        sb.append("/Date(").append(dtv.getTime()).append(")/");
        return sb.toString();
    }

    public static String buildEntryXml(String id, String eTag, String fixedIndent, String nameSpace, String entityName, Hashtable<String, ColumnMetadata2> columns, double xmlSchemaVersion, AbstractEdmTypeInfo padding, String includeTypeInfo) throws ODataException {
        return buildEntryXmlWithOptions(id, eTag, fixedIndent, nameSpace, entityName, columns, xmlSchemaVersion, padding, includeTypeInfo, false);
    }

    /**
     * When printColumns is true, the properties come in sorted key order. Otherwise they follow
     * hashtable order, which is not stable. For an update, nullable columns are left out.
     */
    public static String buildEntryXmlWithOptions(String id, String eTag, String fixedIndent, String nameSpace,
            String entityName, Hashtable<String, ColumnMetadata2> columns,
            double xmlSchemaVersion, AbstractEdmTypeInfo padding,
            String includeTypeInfo, boolean printColumns) throws ODataException {
        StringBuilder builder = new StringBuilder();
        String key = "";
        ColumnMetadata2 column;
        String[] fieldNames;
        if (printColumns) {
            fieldNames = StringUtils.sortedKeys(columns);
            for (String fieldName : fieldNames) {
                column = columns.get(fieldName);
                if (StringUtils.isNullOrEmpty(includeTypeInfo) || !includeTypeInfo.equals("update") || !column.isNullable) {
                    builder.append(buildPropertyXml(column, "      ", padding, xmlSchemaVersion));
                }
            }
        } else {
            Enumeration en = columns.keys();
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                column = columns.get(key);
                if (StringUtils.isNullOrEmpty(includeTypeInfo) || !includeTypeInfo.equals("update") || !column.isNullable) {
                    builder.append(buildPropertyXml(column, "      ", padding, xmlSchemaVersion));
                }
            }
        }

        // Versions below 4.0 use the older data-services namespace, and 4.0 and later add /data to
        // the d prefix.
        String nsuri = "http://docs.oasis-open.org/odata/ns";
        if (xmlSchemaVersion < 4.0) {
            nsuri = "http://schemas.microsoft.com/ado/2007/08/dataservices";
        }

        id = padding.formatValue(id);

        return fixedIndent + "<entry xmlns:d=\"" + nsuri + (xmlSchemaVersion >= 4.0 ? "/data" : "") + "\" xmlns:m=\"" + nsuri + "/metadata\"  xmlns=\"http://www.w3.org/2005/Atom\">\r\n"
                + (StringUtils.isNullOrEmpty(id) ? "" : fixedIndent + "  <id>" + id + "</id>\r\n")
                + (StringUtils.isNullOrEmpty(entityName) ? "" : fixedIndent + "  <category scheme=\"" + nsuri + "/scheme\" term=\"" + StringUtils.escapeXml(nameSpace + "." + entityName) + "\" />\r\n")
                + (StringUtils.isNullOrEmpty(eTag) ? "" : eTag + "\r\n")
                + fixedIndent + "  <content type=\"application/xml\">\r\n"
                + fixedIndent + "    <m:properties>\r\n"
                + builder.toString()
                + fixedIndent + "    </m:properties>\r\n"
                + fixedIndent + "  </content>\r\n"
                + fixedIndent + "</entry>";
    }

    private static String buildPropertyXml(ColumnMetadata2 column, String baseIndent, AbstractEdmTypeInfo padding, double xmlSchemaVersion) throws ODataException {
        StringBuilder builder = new StringBuilder();
        String value;
        // An aggregate column's comment is written raw as the element, without escaping.
        if (column.annotations != null && StringUtils.parseFlag(column.annotations.get("other:isaggregate"), false)) {
            builder.append(baseIndent + column.comment + "\r\n");
        } else if (column.navigationTargets != null && column.navigationTargets.size() > 0 || (column.isCollection && column.dataType.indexOf("Edm.") != -1)) {
            builder.append(baseIndent + "<d:" + column.columnName + " m:type=\"" + xmlTypeName(column, xmlSchemaVersion) + "\">\r\n");
            if (column.navigationTargets != null && column.navigationTargets.size() > 0) {
                Enumeration en = column.navigationTargets.keys();
                ColumnMetadata2 subColumn;
                int i = 0;
                while (en.hasMoreElements()) {
                    subColumn = column.navigationTargets.get((String) en.nextElement());
                    value = buildPropertyXml(subColumn, baseIndent + "  ", padding, xmlSchemaVersion);
                    if (!StringUtils.isNullOrEmpty(value)) {
                        builder.append(value);
                    }
                    i++;
                }
            } else {
                // The type info carries the current indent as its name, and formatXmlValue reads
                // it back. This must be set before each call.
                padding.setName(baseIndent + "  ");
                builder.append(formatXmlValue(column, padding, true));
            }

            builder.append(baseIndent + "</d:" + column.columnName + ">\r\n");
        } else if (!column.isCollection && !column.dataType.startsWith("#Collection(") || column.dataType.indexOf("Edm.") != -1) {
            padding.setName(baseIndent);
            builder.append(formatXmlValue(column, padding, false));
        } else {
            // Property of type Entity Type Collection
            builder.append(baseIndent + column.comment + "\r\n");
        }
        return builder.toString();
    }

    /**
     * Version 4.0 and later prefix the collection type with a hash, for example
     * #Collection(Edm.String).
     */
    private static String xmlTypeName(ColumnMetadata2 column, double xmlSchemaVersion) {
        if (column.isCollection) {
            return (xmlSchemaVersion >= 4.0 ? "#" : "") + "Collection(" + column.dataType + ")";
        } else {
            return column.dataType;
        }
    }

    public static String buildEntryJson(String id, String eTag, String fixedIndent, String nameSpace, String entityName, Hashtable<String, ColumnMetadata2> columns, double xmlSchemaVersion, AbstractEdmTypeInfo padding, boolean includeT, String includeTypeInfo) throws ODataException {
        return buildEntryJsonWithOptions(id, eTag, fixedIndent, nameSpace, entityName, columns, xmlSchemaVersion, padding, includeT, includeTypeInfo, false);
    }

    public static String buildEntryJsonWithOptions(String id, String eTag, String fixedIndent, String nameSpace,
            String entityName, Hashtable<String, ColumnMetadata2> columns,
            double xmlSchemaVersion, AbstractEdmTypeInfo padding,
            boolean includeT, String includeTypeInfo, boolean printColumns) throws ODataException {

        StringBuilder builder = new StringBuilder();
        String typeName = "";

        // The type annotation is added only when includeT is false and an entity name is given.
        // Version 4.0 and later use @odata.type with a hash, version 3 uses odata.type, and
        // earlier versions have none.
        if (!includeT) {
            if (xmlSchemaVersion >= 4.0 && !StringUtils.isNullOrEmpty(entityName)) {
                typeName = fixedIndent + "  \"@odata.type\": " + StringUtils.quoteJson("#" + nameSpace + "." + entityName);
            } else if (xmlSchemaVersion >= 3.0 && !StringUtils.isNullOrEmpty(entityName)) {
                typeName = fixedIndent + "  \"odata.type\": " + StringUtils.quoteJson(nameSpace + "." + entityName);
            }
        }

        builder.append(typeName);

        if (!StringUtils.isNullOrEmpty(id)) {
            builder.append((builder.length() > 0 ? "," : "") + "\r\n" + fixedIndent + "  \"@odata.id\": " + StringUtils.quoteJson(id));
        }

        Enumeration en = columns.keys();
        String key;
        String[] fieldNames;
        ColumnMetadata2 column;

        if (printColumns) {
            int i = 0;
            fieldNames = new String[columns.size()];
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                fieldNames[i++] = key;
            }
            fieldNames = StringUtils.sort(fieldNames);
            for (i = 0; i < fieldNames.length; i++) {
                column = columns.get(fieldNames[i]);
                if (StringUtils.isNullOrEmpty(includeTypeInfo) || !includeTypeInfo.equals("update") || !column.isNullable) {
                    // A comma is written before every property except the first piece of output,
                    // so the type and id lines count as the first.
                    builder.append((builder.length() > 0 ? "," : "") + "\r\n");
                    builder.append(buildPropertyJson(column, fixedIndent + "  ", padding, xmlSchemaVersion));
                }
            }

        } else {
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                column = columns.get(key);
                if (StringUtils.isNullOrEmpty(includeTypeInfo) || !includeTypeInfo.equals("update") || !column.isNullable) {
                    builder.append((builder.length() > 0 ? "," : "") + "\r\n");
                    builder.append(buildPropertyJson(column, fixedIndent + "  ", padding, xmlSchemaVersion));
                }
            }
        }
        return padding.wrapBody(builder, eTag, fixedIndent);
    }

    private static String buildPropertyJson(ColumnMetadata2 column, String baseIndent, AbstractEdmTypeInfo padding, double xmlSchemaVersion) throws ODataException {
        String key;

        StringBuilder builder = new StringBuilder();

        if (column.annotations != null && StringUtils.parseFlag(column.annotations.get("other:isaggregate"), false)) {
            builder.append(baseIndent + StringUtils.quoteJson(column.columnName) + ": ");
            builder.append(column.comment);

        } else if (column.navigationTargets != null && column.navigationTargets.size() > 0) {
            int i = 0;
            builder.append(baseIndent + StringUtils.quoteJson(column.columnName) + ": {\r\n");
            Enumeration en = column.navigationTargets.keys();
            String val;
            while (en.hasMoreElements()) {
                key = (String) en.nextElement();
                val = buildPropertyJson(column.navigationTargets.get(key), baseIndent + "  ", padding, xmlSchemaVersion);

                if (!StringUtils.isNullOrEmpty(val)) {
                    // The separator is based on the loop count, not on what has been written. If
                    // the first target is empty, a leading comma and line break appear before the
                    // next one.
                    builder.append((i > 0 ? ",\r\n" : "") + val);
                }
                i++;
            }
            builder.append("\r\n" + baseIndent + "}");
        } else if (!column.isCollection && !column.dataType.startsWith("#Collection(") || column.dataType.indexOf("Edm.") != -1) {
            padding.setName(baseIndent);
            builder.append(formatJsonValue(column, padding, xmlSchemaVersion));
        } else {
            // Property of type Entity Type Collection
            builder.append(baseIndent + StringUtils.quoteJson(column.columnName) + ": ");
            builder.append(column.comment);
        }
        return builder.toString();
    }

    public static String formatJsonValue(ColumnMetadata2 column, AbstractEdmTypeInfo padding, double xmlSchemaVersion) throws ODataException {
        String value;
        String[] vals;
        ColumnMetadata2 subColumn;
        StringBuilder builder = new StringBuilder();

        // A null comment becomes JSON null, and an empty comment becomes an empty string. The
        // navigation-property name, when set, takes the place of the column name.
        if (column.comment == null || column.comment.equals("")) {
            if (!StringUtils.isNullOrEmpty(column.navigationProperty)) {
                builder.append(padding.getName() + StringUtils.quoteJson(column.navigationProperty) + ": " + (column.comment == null ? "null" : "\"\""));
            } else {
                builder.append(padding.getName() + StringUtils.quoteJson(column.columnName) + ": " + (column.comment == null ? "null" : "\"\""));
            }
        } else if (column.isCollection || column.dataType.startsWith("Collection(") || column.dataType.startsWith("#Collection(")) {
            String dataType = column.dataType;
            // Takes the element type from within the parentheses. For example,
            // Collection(Edm.Int32) gives Edm.Int32.
            if (dataType.indexOf('(') != -1) {
                dataType = dataType.substring(dataType.indexOf('(') + 1, dataType.indexOf(')'));
            }
            subColumn = new ColumnMetadata2();
            subColumn.dataType = dataType;
            vals = StringUtils.split(column.comment, true, ',');
            StringBuilder subBuilder = new StringBuilder();
            boolean oldIsNullable = padding.isNullable();
            // Elements are written without a name prefix, so nullable is turned off for the loop
            // and restored afterwards. The outer name then appears only when nullable is true.
            padding.setNullable(false);
            for (String subVal : vals) {
                subColumn.comment = subVal;
                subBuilder.append((subBuilder.length() > 0 ? "," : "") + formatJsonValue(subColumn, padding, xmlSchemaVersion));
            }
            padding.setNullable(oldIsNullable);
            builder.append(padding.isNullable() ? padding.getName() + StringUtils.quoteJson(column.columnName) + ": " : "");
            // No elements gives null. Otherwise the array is written as a comma-joined list in
            // brackets.
            builder.append(subBuilder.length() == 0 ? "null" : "[" + subBuilder.toString() + "]");
        } else if ((StringUtils.isNullOrEmpty(column.comment)
                || column.dataType.startsWith("Edm."))
                && !(column.dataType.equals("Edm.String")
                || column.dataType.equals("Edm.Binary")
                || column.dataType.equals("Edm.Duration")
                || column.dataType.equals("")
                || column.dataType.equals("Edm.Decimal")
                || column.dataType.equals("Edm.Double")
                || column.dataType.equals("Edm.Single")
                || column.dataType.equals("Edm.Guid")
                || column.dataType.equals("Edm.Int16")
                || column.dataType.equals("Edm.Int32")
                || column.dataType.equals("Edm.Int64")
                || column.dataType.equals("Edm.SByte")
                || column.dataType.equals("Edm.Byte"))) {

            value = null;
            if (padding.isBooleanType(column.dataType)) {
                value = StringUtils.parseBoolean(column.comment, false) + "";
                builder.append((padding.isNullable() ? padding.getName() + StringUtils.quoteJson(column.columnName) + ": " : "") + StringUtils.toJsonValue(value.toString().toLowerCase(), false) + "");
            } else if (padding.isDateType(column.dataType)) {
                builder.append((padding.isNullable() ? padding.getName() + StringUtils.quoteJson(column.columnName) + ": " : "") + StringUtils.quoteJson(formatValue(column.comment, column.dataType, padding)));
            } else {
                throw Messages.createError("The type {0} is not a recognized type. Available types are listed on http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943", column.dataType);
            }
        } else {
            // If the value does not match its type and the comment is empty, the text null is
            // written.
            boolean good = padding.compareTypes(column.dataType, column.comment);
            if (!good && StringUtils.isNullOrEmpty(column.comment)) {
                column.comment = "null";
            }
            builder.append((padding.isNullable() ? padding.getName() + StringUtils.quoteJson(column.columnName) + ": " : "") + StringUtils.toJsonValue(column.comment, good));
        }

        return builder.toString();
    }

    /**
     * Writes one d: element, with a null comment giving m:null="true". In the new format each
     * collection element is written as its own element named element. In the older format the
     * elements are joined with commas.
     */
    public static String formatXmlValue(ColumnMetadata2 column, AbstractEdmTypeInfo padding, boolean newFormat) throws ODataException {
        String value = "";
        if (column.comment == null) {
            value = padding.getName() + "<d:" + column.columnName + " m:null=\"true\"/>\r\n";
        } else if (column.isCollection || column.dataType.startsWith("Collection(") || column.dataType.startsWith("#Collection(")) {

            String dataType = column.dataType;
            if (dataType.indexOf('(') != -1) {
                dataType = dataType.substring(dataType.indexOf('(') + 1, dataType.indexOf(')'));
            }
            ColumnMetadata2 subColumn = new ColumnMetadata2();
            subColumn.dataType = dataType;
            subColumn.columnName = column.columnName;
            String[] vals = StringUtils.split(column.comment, true, ',');
            StringBuilder subBuilder = new StringBuilder();
            for (String subVal : vals) {
                subColumn.comment = subVal;
                if (newFormat) {
                    subColumn.columnName = "element";
                } else {
                    subBuilder.append(subBuilder.length() > 0 ? "," : "");
                }
                subBuilder.append(formatXmlValue(subColumn, padding, newFormat));
            }
            value = subBuilder.toString();

        } else if ((StringUtils.isNullOrEmpty(column.comment)
                || column.dataType.startsWith("Edm."))
                && !(column.dataType.equals("Edm.String")
                || column.dataType.equals("Edm.Binary")
                || column.dataType.equals("Edm.Duration")
                || column.dataType.equals("")
                || column.dataType.equals("Edm.Decimal")
                || column.dataType.equals("Edm.Double")
                || column.dataType.equals("Edm.Single")
                || column.dataType.equals("Edm.Guid")
                || column.dataType.equals("Edm.Int16")
                || column.dataType.equals("Edm.Int32")
                || column.dataType.equals("Edm.Int64")
                || column.dataType.equals("Edm.SByte")
                || column.dataType.equals("Edm.Byte"))) {

            if (padding.isBooleanType(column.dataType)) {
                // Precedence applies the lower-casing to the empty string, not to the boolean
                // text.
                value = padding.getName() + "<d:" + column.columnName + (padding.invert(newFormat) ? " m:type=\"Edm.Boolean\"" : "") + ">" + StringUtils.escapeXml(StringUtils.parseBoolean(column.comment, false) + "".toLowerCase()) + "</d:" + column.columnName + ">\r\n";
            } else if (padding.isDateType(column.dataType)) {
                value = padding.getName() + "<d:" + column.columnName + (padding.invert(newFormat) ? " m:type=\"" + column.dataType + "\"" : "") + ">" + StringUtils.escapeXml(formatValue(column.comment, column.dataType, padding)) + "</d:" + column.columnName + ">\r\n";
            } else {
                throw Messages.createError("The type {0} is not a recognized type. Available types are listed on http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943", column.dataType);
            }
        } else {
            // Non-Edm type names get a hash prefix in the m:type attribute. The value is
            // XML-escaped.
            value = padding.getName() + "<d:" + column.columnName + (padding.invert(newFormat) ? " m:type=\"" + (column.dataType.startsWith("Edm") ? "" : "#") + column.dataType + "\"" : "") + ">" + StringUtils.escapeXml(column.comment) + "</d:" + column.columnName + ">\r\n";
        }
        return value;
    }

    public static String formatLiteral(String dataType, String data, double xmlSchemaVersion, String glue, boolean useGMT) throws ODataException {
        return formatLiteralWithFormats(dataType, data, xmlSchemaVersion, glue, useGMT, "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.fffzzz", null, true);
    }

    public static String formatLiteralWithFormats(String dataType, String data, double xmlSchemaVersion, String glue, boolean useGMT, String formatDate, String formatDateTime, String formatDateTimeOffset, String formatTime, boolean performQuote) throws ODataException {

        return formatLiteralWithOptions(dataType, data, xmlSchemaVersion, glue, useGMT, formatDate, formatDateTime, formatDateTimeOffset, formatTime, performQuote, false);
    }

    public static String formatLiteralWithOptions(String dataType, String data, double xmlSchemaVersion, String glue, boolean useGMT, String formatDate, String formatDateTime, String formatDateTimeOffset, String formatTime, boolean performQuote, boolean ignoreGMT) throws ODataException {
        return formatLiteralFull(dataType, data, xmlSchemaVersion, glue, useGMT, formatDate, formatDateTime, formatDateTimeOffset, formatTime, "HH:mm:ss", performQuote, ignoreGMT);
    }

    /**
     * Converts an OData typed value into its URI literal form. The type name is lower-cased first,
     * so every comparison below uses lower-case names. A null value becomes the bare literal null.
     * When glue is non-empty, it is written as glue'value' for every type, with no inner quote
     * doubling.
     */
    public static String formatLiteralFull(String dataType, String data, double xmlSchemaVersion, String glue, boolean useGMT, String formatDate, String formatDateTime, String formatDateTimeOffset, String formatTime, String formatDuration, boolean performQuote, boolean ignoreGMT) throws ODataException {
        String delimitedData = data;
        dataType = normalizeEdmNamespace(dataType);

        // A date-typed value of at most ten characters with no colon carries no time part. It is
        // parsed with ignoreGMT set, so a zone shift cannot move it onto a neighbouring day.
        if (isShortDateType(dataType, delimitedData)) {
            ignoreGMT = true;
        }

        if (delimitedData == null) {
            delimitedData = "null";
        } else if (!StringUtils.isNullOrEmpty(glue)) {
            delimitedData = glue + "'" + delimitedData + "'";
        } else if (xmlSchemaVersion >= 4.0) {

            if (dataType.equals("edm.date")) {
                if (!StringUtils.isNullOrEmpty(delimitedData)) {
                    delimitedData = DateTimeValue.parse(delimitedData, false).format(formatDate, false);
                }
            } else if (dataType.equals("edm.datetimeoffset")) {
                if (!StringUtils.isNullOrEmpty(delimitedData)) {
                    delimitedData = DateTimeValue.parse(delimitedData, ignoreGMT).format(formatDateTimeOffset, useGMT);
                }
            } else if (dataType.equals("edm.timeofday")) {
                if (!StringUtils.isNullOrEmpty(delimitedData)) {
                    delimitedData = DateTimeValue.parse(delimitedData).format(formatDuration);
                }
            } else if (dataType.equals("edm.binary")) {
                delimitedData = "binary'" + delimitedData + "'";
            } else if (dataType.equals("edm.duration")) {
                delimitedData = "duration'" + delimitedData + "'";
            } else if (dataType.endsWith("edm.boolean")) {
                if (StringUtils.parseBoolean(delimitedData, false)) {
                    delimitedData = "true";
                } else {
                    delimitedData = "false";
                }
            } else if (dataType.equals("edm.string")) {
                // Embedded single quotes are doubled before the value is wrapped. For example,
                // O'Neil becomes 'O''Neil'.
                delimitedData = delimitedData.replace("'", "''");
                if (performQuote) {
                    delimitedData = StringUtils.escapeLiteral(delimitedData);
                }
                delimitedData = "'" + delimitedData + "'";
            }
        } else if (dataType.equals("edm.datetime")) {
            if (!StringUtils.isNullOrEmpty(delimitedData)) {
                if (StringUtils.isNullOrEmpty(formatTime)) {
                    delimitedData = "datetime'" + DateTimeValue.parse(delimitedData, ignoreGMT).withoutZone().format(formatDateTime, useGMT) + "'";
                } else {
                    delimitedData = "datetime'" + DateTimeValue.parse(delimitedData, ignoreGMT).formatInZone(formatDateTime, useGMT, true, Locale.getDefault(), formatTime) + "'";
                }
            }
        } else if (dataType.equals("edm.datetimeoffset")) {
            if (!StringUtils.isNullOrEmpty(delimitedData)) {
                delimitedData = "datetimeoffset'" + DateTimeValue.parse(delimitedData, ignoreGMT).format(formatDateTimeOffset, useGMT) + "'";
            }
        } else if (dataType.equals("edm.time")) {
            if (!StringUtils.isNullOrEmpty(delimitedData)) {
                delimitedData = "time'" + NumberFormatter.parse(delimitedData, Locale.getDefault()).format(formatDuration) + "'";
            }
        } else if (dataType.equals("edm.guid")) {
            delimitedData = "guid'" + delimitedData + "'";
        } else if (dataType.equals("edm.int64")) {
            // For versions before 4.0 the suffix marks the numeric type. For example, 42 typed
            // Edm.Int64 becomes 42L.
            delimitedData = delimitedData + "L";
        } else if (dataType.equals("edm.decimal")) {
            delimitedData = delimitedData + "m";
        } else if (dataType.equals("edm.double")) {
            delimitedData = delimitedData + "d";
        } else if (dataType.equals("edm.single") || dataType.equals("edm.float")) {
            delimitedData = delimitedData + "f";
        } else if (dataType.equals("edm.binary")) {
            if (performQuote) {
                delimitedData = StringUtils.escapeLiteral(delimitedData);
            }
            delimitedData = "binary'" + delimitedData + "'";
        } else if (dataType.endsWith("edm.boolean")) {
            if (StringUtils.parseBoolean(delimitedData, false)) {
                delimitedData = "true";
            } else {
                delimitedData = "false";
            }
        } else if (dataType.startsWith("edm.geography")) {
            if (performQuote) {
                delimitedData = StringUtils.escapeLiteral(delimitedData);
            }
            delimitedData = "geography'" + delimitedData + "'";
        } else if (dataType.equals("edm.string")) {
            delimitedData = delimitedData.replace("'", "''");
            if (performQuote) {
                delimitedData = StringUtils.escapeLiteral(delimitedData);
            }
            delimitedData = "'" + delimitedData + "'";
        }
        return delimitedData;
    }

    public static String formatTypeNameOf(ColumnMetadata2 column, PrefixMode format) {
        return applyTypeNameFormat(column.dataType, column.isEnumeration, format);
    }

    public static String typeNameFromAnnotation(ColumnSpec column, PrefixMode format) {
        boolean isEnum = StringUtils.parseFlag(column.lookup("other:isenumeration"), false);
        String dataType = column.lookup("other:internaldatatype");
        return applyTypeNameFormat(dataType, isEnum, format);
    }

    /**
     * Non-enumeration types always give an empty string. Otherwise the text after the first pipe
     * is kept, and everything from .Edm. on is removed. For example, a|Ns.Color.Edm.Int32 becomes
     * Ns.Color before formatting.
     */
    private static String applyTypeNameFormat(String dataType, boolean isEnum, PrefixMode format) {
        if (!isEnum) {
            return "";
        }

        int p = dataType.indexOf("|");
        if (p > -1) {
            dataType = dataType.substring(p + 1);
        }
        p = dataType.indexOf(".Edm.");
        if (p > -1) {
            dataType = dataType.substring(0, p);
        }

        return formatTypeName(dataType, format);
    }

    /**
     * DROP_PREFIX keeps the text after the last dot, and a name without a dot is returned
     * unchanged. AS_STRING always gives an empty string.
     */
    public static String formatTypeName(String typeName, PrefixMode format) {
        if (format == PrefixMode.DROP_PREFIX) {
            int lastDot = typeName.lastIndexOf(".");
            if (lastDot > -1) {
                return typeName.substring(lastDot + 1);
            }
        } else if (format == PrefixMode.AS_STRING) {
            return "";
        }
        return typeName;
    }

    /**
     * Lower-cases the whole name and drops anything before the first edm. that is not at the
     * start. For example, My.Edm.Int32 becomes edm.int32. A null value throws.
     */
    public static String normalizeEdmNamespace(String value) {
        value = value.toLowerCase();
        if (value.indexOf("edm.") > 0) {
            value = value.substring(value.indexOf("edm."));
        }
        return value;
    }

    // True for a date-typed value that carries no time part.
    public static boolean isShortDateType(String dataType, String value) {
        return (dataType.equals("edm.datetime") || dataType.equals("edm.date") || dataType.equals("edm.datetimeoffset"))
                && !StringUtils.isNullOrEmpty(value) && value.length() <= 10 && value.indexOf(':') == -1;
    }

    /**
     * Reverses formatLiteral on a single value. The type name is lower-cased, and the prefix and
     * closing quote, or the numeric suffix, are stripped. Only the branch matching both the type
     * and the prefix applies. A null value becomes the string null, which passes through
     * unchanged.
     */
    public static String parseLiteral(String dataType, String data, double xmlSchemaVersion, String glue) throws ODataException {
        dataType = normalizeEdmNamespace(dataType);

        if (data == null) {
            data = "null";
        }

        if (!StringUtils.isNullOrEmpty(glue) && data.startsWith(glue + "'")) {
            // Strips glue' from the front and the last character, which is taken to be the closing
            // quote. For example, glue x with x'abc' gives abc.
            data = data.substring(data.indexOf(glue) + glue.length() + 1, data.length() - 1);
        } else if (xmlSchemaVersion >= 4.0) {
            if (dataType.equals("edm.binary") && data.indexOf("binary'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);
            } else if (dataType.equals("edm.duration") && data.indexOf("duration'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);
            } else if (dataType.equals("edm.string") && data.indexOf("'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);
            }
        } else {
            if (dataType.equals("edm.datetime") && data.indexOf("datetime'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);
            } else if (dataType.equals("edm.datetimeoffset") && data.indexOf("datetimeoffset'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);
            } else if (dataType.equals("edm.time") && data.indexOf("time'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);
            } else if (dataType.equals("edm.guid") && data.indexOf("guid'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);
            } else if (dataType.equals("edm.binary") && data.indexOf("binary'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);
            } else if (dataType.equals("edm.geography") && data.indexOf("geography'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);

            } else if (dataType.equals("edm.string") && data.indexOf("'") == 0) {
                data = data.substring((data.indexOf("'") + 1), data.length() - 1);

            } else if (dataType.equals("edm.int64") && (data.endsWith("l") || data.endsWith("L"))) {
                data = data.substring(0, data.length() - 1);
            } else if (dataType.equals("edm.decimal") && data.endsWith("m")) {
                data = data.substring(0, data.length() - 1);
            } else if (dataType.equals("edm.double") && data.endsWith("d")) {
                data = data.substring(0, data.length() - 1);
            } else if (dataType.equals("edm.single") && data.endsWith("f")) {
                data = data.substring(0, data.length() - 1);
            } else if (dataType.equals("edm.float") && data.endsWith("f")) {
                data = data.substring(0, data.length() - 1);
            }

        }
        return StringUtils.unescapeLiteral(data);
    }

    /**
     * Uses the last pair of parentheses. It returns an empty array when either parenthesis is
     * missing or they are out of order. For example, Collection(Edm.String) gives one element,
     * Edm.String.
     */
    public static String[] splitTypeArguments(String upperType) {
        int left = upperType.lastIndexOf('(');
        int right = upperType.lastIndexOf(')');
        if (left < 0 || right <= left) {
            return new String[0];
        }
        return StringUtils.split(upperType.substring(left + 1, right), true, ',');
    }

    /**
     * Any failure while loading metadata is treated as not open, so a lookup error yields false
     * rather than an exception. The table or the column list is loaded only when it is not passed
     * in.
     */
    public static boolean isOpenType(SchemaAccess schema, EntityMetadata table, Expression path, ColumnArrayMetadata cams) {
        try {
            if (table == null) {
                table = schema.findTables(path.getPrefix(), path.getSuffix(), path.getName())[0];
            }
            if (StringUtils.parseBoolean(table.getAnnotation("other:opentype"), false)) {
                return true;
            }
            if (cams == null) {
                cams = new ColumnArrayMetadata(schema.findColumns(path.getPrefix(), path.getSuffix(), path.getName()));
            }
            for (ColumnSpec column : cams.getColumns()) {
                if (StringUtils.parseBoolean(column.lookup("other:opentype"), false)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Absolute URIs (those starting with http in any case) and a null base return the URI
     * unchanged. A leading slash is dropped. If the URI starts with the base's last segment, that
     * segment is removed from the base, so it is not doubled.
     */
    public static String resolveRelativeUri(String base, String uri) {
        if (uri.toLowerCase().startsWith("http") || base == null) {
            return uri;
        }
        if (uri.indexOf('/') == 0) {
            uri = uri.substring(1);
        }
        if (uri.startsWith(base.substring(base.lastIndexOf("/") + 1))) {
            base = base.substring(0, base.lastIndexOf('/') + 1);
        }
        String full = (base.endsWith("/") ? base : base + "/") + uri;
        String checkBase = null;
        if (base.startsWith("https")) {
            checkBase = base.substring(8);
        } else {
            checkBase = base.substring(7);
        }
        if (checkBase.indexOf('/') > -1 && checkBase.indexOf('/') < checkBase.length() - 1) {
            checkBase = checkBase.substring(checkBase.indexOf('/') + 1);
            if (uri.startsWith(checkBase)) {
                full = (base.endsWith("/") ? base : base + "/") + uri.substring(checkBase.length());
            }

        }
        return full;
    }

    public static boolean supportsFlexibleSchema(Connection2 transact) {
        return transact.getBoolean(ConnectionProperty2.FlexibleSchema, false);
    }

    /**
     * Groups the imports by name and keeps their source order within each list. Duplicate names
     * share one list.
     */
    public static Hashtable<String, List<FunctionImport>> groupByName(Vector<FunctionImport> source) {
        Hashtable<String, List<FunctionImport>> ht = new Hashtable<String, List<FunctionImport>>();

        List<FunctionImport> list = null;
        for (FunctionImport fi : source) {
            if (ht.containsKey(fi.name)) {
                list = ht.get(fi.name);
            } else {
                list = new ArrayList<FunctionImport>();
                ht.put(fi.name, list);
            }
            list.add(fi);
        }
        return ht;
    }

    /**
     * Drops the query string and one trailing slash, then returns the text after the last slash.
     * For example, /a/b/?x=1 gives b.
     */
    public static String lastPathSegment(String keyEntry) {
        if (keyEntry.contains("?")) {
            keyEntry = keyEntry.substring(0, keyEntry.indexOf('?'));
        }
        if (keyEntry.endsWith("/")) {
            keyEntry = keyEntry.substring(0, keyEntry.length() - 1);
        }
        return keyEntry.substring(keyEntry.lastIndexOf('/') + 1);
    }

    /**
     * Null and any unlisted mode give None. The names match what parseInlineCount accepts,
     * ignoring case.
     */
    public static String inlineCountToString(ResultMode source) {
        if (source == null) {
            return "None";
        } else if (source == ResultMode.INLINE) {
            return "InlineCount";
        } else if (source == ResultMode.COUNTONLY) {
            return "CountOnly";
        } else if (source == ResultMode.INLINE_SINGLE_ROW) {
            return "InlineSingleRow";
        } else {
            return "None";
        }
    }

    /**
     * Case-insensitive. Null and unknown text both map to NONE.
     */
    public static ResultMode parseInlineCount(String source) {
        if (source == null) {
            return ResultMode.NONE;
        }
        switch (StringUtils.toLowerCase(source)) {
            case "inlinecount":
                return ResultMode.INLINE;
            case "countonly":
                return ResultMode.COUNTONLY;
            case "inlinesinglerow":
                return ResultMode.INLINE_SINGLE_ROW;
            default:
                return ResultMode.NONE;
        }
    }
}
