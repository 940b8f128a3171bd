package LorbeVel;

import java.util.List;

/**
 * Base column metadata definition.  The base definition should sufficiently
 * describe a column that resides in an attribute or tag.
 */
public class XmlColumnSpec
{
    /**
     * Shared by every instance for type-based size, precision and scale lookups.
     */
    private static final PrecisionResolver TYPE_MAPPER = new PrecisionResolver(null);

    public XmlColumnSpec()
    {
    }

    public XmlColumnSpec(String path, String name)
    {
        this.path = path;
        this.name = name;
    }

    public XmlColumnSpec(String path, String name, String namespace, int dataType)
    {
        this.path = path;
        this.name = name;
        this.namespace = namespace;
        this.dataType = dataType;
    }

    public void setOptions(IdentifierOptions options)
    {
      this.options = options;
    }

    /**
     * Builds column metadata under the fixed catalog and schema names, normalizing them only when
     * the options ask for it. Requires setOptions to have been called first, or options is null.
     * VARCHAR columns are always sized at 255.
     */
    public ColumnSpec createColumn(int ordinalPosition, String localColumnName)
    {
        int dataSize = (dataType == java.sql.Types.VARCHAR) ? 255 : TYPE_MAPPER.getDisplaySize(dataType);
        return new ColumnSpec(ordinalPosition, options.normalizeIdentifiers ? StringUtils.normalizeIdentifier("CData") : "CData", options.normalizeIdentifiers ? StringUtils.normalizeIdentifier("API") : "API",
                                          options.normalizeIdentifiers ? StringUtils.normalizeIdentifier(localColumnName) : localColumnName, options.normalizeIdentifiers ? StringUtils.normalizeIdentifier(localColumnName) : localColumnName,
                                          options.normalizeIdentifiers ? StringUtils.normalizeIdentifier(path) : path, options.normalizeIdentifiers ? StringUtils.normalizeIdentifier(path) : path,
                                      dataType, 0,
                                      dataSize, TYPE_MAPPER.getPrecision(dataType), TYPE_MAPPER.getScale(dataType),
                                      false, false, false, true,
                                      false, false, false,
                                      defaultValue, (String) null, (java.util.Hashtable) null);
    }

    public String getName()
    {
        return this.name;
    }

    public String getNamespace()
    {
      return this.namespace;
    }

    protected String path;
    protected String name;
    protected IdentifierOptions options;
    private String namespace;
    /**
     * Columns default to VARCHAR when no type is given to the constructor.
     */
    private int dataType = java.sql.Types.VARCHAR;
    private String defaultValue = null;
}
