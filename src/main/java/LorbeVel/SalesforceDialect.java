package LorbeVel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SalesforceDialect extends DatabaseDialect2 {

    public SalesforceDialect(SchemaAccess schemaAccess) {
        super(schemaAccess);
    }

    /**
     * The fixed list below is always returned, and UUID is added only when the connected driver
     * reports it among its type names.
     */
    @Override
    protected Vector createDataTypeList() throws SQLException {
        Vector mappings = new Vector();
        TypeMapping mapping = null;

        mapping = new TypeMapping();
        mapping.typeName = "VARCHAR";
        mapping.dataType = Types.VARCHAR;
        mapping.columnSize = 131072;
        // The {0} placeholder takes the column length, so a length of 80 gives VARCHAR(80);
        // precision 131072 is the largest length offered.
        mapping.createFormat = "VARCHAR({0})";
        mapping.createParams = "length";
        mapping.localTypeName = "VARCHAR";
        mapping.fixedLength = false;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "CHAR";
        mapping.dataType = Types.CHAR;
        mapping.columnSize = 255;
        mapping.createFormat = "CHAR({0})";
        mapping.createParams = "length";
        mapping.localTypeName = "CHAR";
        mapping.fixedLength = false;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "BIT";
        mapping.dataType = Types.BOOLEAN;
        mapping.columnSize = 1;
        mapping.createFormat = "BIT";
        mapping.createParams = null;
        mapping.localTypeName = "BIT";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "BIGINT";
        mapping.dataType = Types.BIGINT;
        mapping.columnSize = 19;
        mapping.createFormat = "BIGINT";
        mapping.createParams = null;
        mapping.localTypeName = "BIGINT";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "INTEGER";
        mapping.dataType = Types.INTEGER;
        mapping.columnSize = 10;
        mapping.createFormat = "INTEGER";
        mapping.createParams = null;
        mapping.localTypeName = "INTEGER";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "SMALLINT";
        mapping.dataType = Types.SMALLINT;
        mapping.columnSize = 5;
        mapping.createFormat = "SMALLINT";
        mapping.createParams = null;
        mapping.localTypeName = "SMALLINT";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "FLOAT";
        mapping.dataType = Types.FLOAT;
        mapping.columnSize = 24;
        mapping.createFormat = "FLOAT";
        mapping.createParams = null;
        mapping.localTypeName = "FLOAT";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "DOUBLE";
        mapping.dataType = Types.DOUBLE;
        mapping.columnSize = 53;
        mapping.createFormat = "DOUBLE";
        mapping.createParams = null;
        mapping.localTypeName = "DOUBLE";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "DECIMAL";
        mapping.dataType = Types.DECIMAL;
        mapping.columnSize = 18;
        // Both placeholders are filled from precision and scale, defaulting to 18 and 0, so an
        // unset column gives DECIMAL(18,0).
        mapping.createFormat = "DECIMAL({0},{1})";
        mapping.createParams = "precision, scale";
        mapping.localTypeName = "DECIMAL";
        mapping.fixedLength = true;
        // DECIMAL is the only type whose precision and scale are taken from the column.
        mapping.fixedPrecision = false;
        mapping.maximumScale = "18";
        mapping.minimumScale = "0";
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "DATE";
        mapping.dataType = Types.DATE;
        mapping.columnSize = 3;
        mapping.createFormat = "DATE";
        mapping.createParams = null;
        mapping.localTypeName = "DATE";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "TIME";
        mapping.dataType = Types.TIME;
        mapping.columnSize = 5;
        mapping.createFormat = "TIME";
        mapping.createParams = null;
        mapping.localTypeName = "TIME";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        mapping = new TypeMapping();
        mapping.typeName = "TIMESTAMP";
        // dataType holds a value outside java.sql.Types, so sqlDataType carries the standard
        // TIMESTAMP code 93 alongside it.
        mapping.dataType = 132184;
        mapping.sqlDataType = Types.TIMESTAMP;
        mapping.columnSize = 8;
        mapping.createFormat = "TIMESTAMP";
        mapping.createParams = null;
        // The local name is TIMESTAMP_TZ, while the name used in DDL stays TIMESTAMP.
        mapping.localTypeName = "TIMESTAMP_TZ";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        mappings.add(mapping);

        ResultSet typeInfo;
        try {
            // If the driver cannot supply type info, the fixed list is returned as is and UUID is
            // left out.
            typeInfo = connection.getMetaData().getTypeInfo();
        }
        catch (Exception e) {
            return mappings;
        }
        List supportedTypes = new ArrayList();
        if (typeInfo != null) {
            // Type names are upper-cased so the "UUID" check matches whatever case the driver
            // reports.
            for (; typeInfo.next(); supportedTypes.add(typeInfo.getString("TYPE_NAME").toUpperCase())) {
            }
        }
        if (supportedTypes.contains("UUID")) {
            mapping = new TypeMapping();
            mapping.typeName = "UUID";
            mapping.dataType = 66647;
            mapping.columnSize = 16;
            mapping.createFormat = "UUID";
            mapping.createParams = null;
            mapping.localTypeName = "UUID";
            mapping.fixedLength = false;
            mapping.fixedPrecision = false;
            mapping.maximumScale = null;
            mapping.minimumScale = null;
            mappings.add(mapping);
        }
        return mappings;
    }

    /**
     * The check is true for either the short name or the full driver class name, in any case; null
     * or empty input gives false.
     */
    public static boolean isSalesforce(String reference) {
        return !TextUtil.isEmpty(reference) && (TextUtil.equalsIgnoreCase(reference, "salesforce") || TextUtil.equalsIgnoreCase(reference, "cdata.jdbc.salesforce.SalesforceDriver"));
    }
}
