package LorbeVel;

/**
 * The description of one table or view as the metadata lists it: catalog, schema, name, table
 * type, remarks, whether it is hidden, the catalog and schema of its type, and its other
 * attributes (such as "other:TableHref") as name/value pairs.
 */
public class EntityMetadata implements MetadataObject {
	private final String catalog;
	private final String schema;
	private final String name;
	private final String tableType;
	private final String typeCatalog;
	private final String typeSchema;
	private final String remarks;
	private final boolean hidden;
	private final ParameterSet2 attributes;

	public EntityMetadata(String catalog, String schema, String name, String tableType, String typeCatalog,
			String remarks, boolean hidden, ParameterSet2 attributes) {
		this(catalog, schema, name, tableType, typeCatalog, null, remarks, hidden, attributes);
	}

	public EntityMetadata(boolean hidden, String catalog, String schema, String name, String tableType,
			String typeCatalog, String remarks, ParameterSet2 attributes) {
		this(catalog, schema, name, tableType, typeCatalog, null, remarks, hidden, attributes);
	}

	private EntityMetadata(String catalog, String schema, String name, String tableType, String typeCatalog,
			String typeSchema, String remarks, boolean hidden, ParameterSet2 attributes) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.tableType = tableType;
		this.typeCatalog = typeCatalog;
		this.typeSchema = typeSchema;
		this.remarks = remarks;
		this.hidden = hidden;
		this.attributes = attributes;
	}

	/**
	 * A copy with other names, type and remarks; whether it is hidden and its attributes are kept.
	 */
	public static EntityMetadata copyWithNames(EntityMetadata table, String catalog, String schema, String name,
			String tableType, String remarks, String typeCatalog, String typeSchema) {
		return new EntityMetadata(catalog, schema, name, tableType, typeCatalog, typeSchema, remarks, table.hidden,
				table.attributes);
	}

	public String getCatalog() {
		return catalog;
	}

	public String getPrefix() {
		return getCatalog();
	}

	public String getSchema() {
		return schema;
	}

	public String getSuffix() {
		return getSchema();
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return getName();
	}

	/**
	 * The name of the entity set the table stands for, which is the table name.
	 */
	public String getEntitySetName() {
		return getName();
	}

	public String getEntityProperties() {
		return getName();
	}

	public String getTableType() {
		return tableType;
	}

	public String getType() {
		return getTableType();
	}

	public String getRemarks() {
		return remarks;
	}

	public String getTypeCatalog() {
		return typeCatalog;
	}

	public String getTypeSchema() {
		return typeSchema;
	}

	public boolean isHidden() {
		return hidden;
	}

	public ParameterSet2 getAttributes() {
		return attributes;
	}

	/**
	 * The value of the named attribute (names compare without regard to case), or null.
	 */
	public String getAttribute(String attributeName) {
		return ParameterSet2.getValue(attributes, attributeName);
	}

	public String getProperty(String attributeName) {
		return getAttribute(attributeName);
	}

	public String get(String attributeName) {
		return getAttribute(attributeName);
	}

	public String getAnnotation(String attributeName) {
		return getAttribute(attributeName);
	}
}
