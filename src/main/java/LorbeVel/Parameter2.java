package LorbeVel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Metadata of one procedure or function parameter (or result column): names, column type
 * (1 in, 2 in/out, 4 out, 3 result column, 5 return value), JDBC type and size, and extra
 * properties such as other:pathparam.
 */
public class Parameter2 implements MetadataObject {
	private final int ordinal;
	private final String id;
	private final String catalog;
	private final String schema;
	private final String procedureName;
	private final String specificName;
	private final String name;
	private final int columnType;
	private final int dataType;
	private final int length;
	private final int precision;
	private final int scale;
	private final int radix;
	private final boolean nullable;
	private final boolean required;
	private final String typeName;
	private final String remarks;
	private final Map<String, String> properties;

	public Parameter2(int ordinal, String id, String catalog, String schema, String procedureName, String name,
			int columnType, int dataType, int length, int precision, int scale, boolean nullable, boolean required,
			String typeName, String remarks, Map properties) {
		this(ordinal, id, catalog, schema, procedureName, procedureName, name, columnType, dataType, length,
				precision, scale, nullable, required, typeName, remarks, properties);
	}

	public Parameter2(int ordinal, String id, String catalog, String schema, String procedureName, String specificName,
			String name, int columnType, int dataType, int length, int precision, int scale, boolean nullable,
			boolean required, String typeName, String remarks, Map properties) {
		this(ordinal, id, catalog, schema, procedureName, specificName, name, columnType, dataType, length, precision,
				scale, 10, nullable, required, typeName, remarks, properties);
	}

	private Parameter2(int ordinal, String id, String catalog, String schema, String procedureName,
			String specificName, String name, int columnType, int dataType, int length, int precision, int scale,
			int radix, boolean nullable, boolean required, String typeName, String remarks, Map properties) {
		this.ordinal = ordinal;
		this.id = id;
		this.catalog = catalog;
		this.schema = schema;
		this.procedureName = procedureName;
		this.specificName = specificName;
		this.name = name;
		this.columnType = columnType;
		this.dataType = dataType;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.radix = radix;
		this.nullable = nullable;
		this.required = required;
		this.typeName = typeName;
		this.remarks = remarks;
		this.properties = properties == null ? new HashMap<String, String>() : new HashMap<String, String>(properties);
	}

	/** A copy of another parameter. */
	protected Parameter2(Parameter2 other) {
		this(other.ordinal, other.id, other.catalog, other.schema, other.procedureName, other.specificName, other.name,
				other.columnType, other.dataType, other.length, other.precision, other.scale, other.radix, other.nullable,
				other.required, other.typeName, other.remarks, other.properties);
	}

	/** A copy of the parameter with the given names and type values. */
	public static Parameter2 copyWithValues(Parameter2 info, String specificName, String procedureName, String catalog,
			String schema, String procedure, String name, int columnType, int dataType, int precision, int length,
			int scale, int radix, boolean nullable, String remarks, int ordinal) {
		return copyWithValues(info, specificName, procedureName, catalog, schema, procedure, info.id, name, columnType,
				dataType, precision, length, scale, radix, nullable, remarks, ordinal);
	}

	/** A copy of the parameter with the given names, qualifier and type values. */
	public static Parameter2 copyWithValues(Parameter2 info, String specificName, String procedureName, String catalog,
			String schema, String procedure, String qualifier, String name, int columnType, int dataType,
			int precision, int length, int scale, int radix, boolean nullable, String remarks, int ordinal) {
		return new Parameter2(ordinal, qualifier, catalog, schema, procedure != null ? procedure : procedureName,
				specificName, name, columnType, dataType, length, precision, scale, radix, nullable, info.required,
				info.typeName, remarks, info.properties);
	}

	public int getOrdinal() {
		return this.ordinal;
	}

	public int getIndex() {
		return getOrdinal();
	}

	public int getPosition() {
		return getOrdinal();
	}

	public int getKeySeq() {
		return getOrdinal();
	}

	/** The qualified name, e.g. [catalog].[schema].[procedure].[@name]. */
	public String getColumnQualifier() {
		return this.id;
	}

	public String getCatalog() {
		return this.catalog;
	}

	public String getSchema() {
		return this.schema;
	}

	public String getProcedureName() {
		return this.procedureName;
	}

	public String getFunctionName() {
		return getProcedureName();
	}

	public String getSpecificName() {
		return this.specificName;
	}

	public String getName() {
		return this.name;
	}

	public String getColumnName() {
		return getName();
	}

	/** 1 in, 2 in/out, 3 result column, 4 out, 5 return value. */
	public int getColumnType() {
		return this.columnType;
	}

	public int getDirection() {
		return getColumnType();
	}

	public int getMode() {
		return getColumnType();
	}

	public int getDataType() {
		return this.dataType;
	}

	public int getType() {
		return getDataType();
	}

	public String getTypeName() {
		return this.typeName;
	}

	public int getLength() {
		return this.length;
	}

	public int getPrecision() {
		return this.precision;
	}

	public int getScale() {
		return this.scale;
	}

	public int getRadix() {
		return this.radix;
	}

	public boolean isNullable() {
		return this.nullable;
	}

	public String getRemarks() {
		return this.remarks;
	}

	public String getComment() {
		return getRemarks();
	}

	public String getDescription() {
		return getRemarks();
	}

	public String getProperty(String key) {
		return this.properties.get(key);
	}

	public Set<String> getKeys() {
		return Collections.unmodifiableSet(this.properties.keySet());
	}
}
