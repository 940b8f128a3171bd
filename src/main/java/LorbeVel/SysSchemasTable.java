package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysSchemasTable extends TableBase
{
	public SysSchemasTable()
	{
		super("sys_schemas");
	}

	@Override
	public void initColumns() throws Exception
	{
		this.columns = new ColumnSpec[2];
		this.columns[0] = createColumn(0, "CatalogName", 255);
		this.columns[1] = createColumn(1, "SchemaName", 255);
		super.initColumns();
	}

	@Override
	protected ConnectionProperty2 getCustomizationProperty()
	{
		return ConnectionProperty2.CustomizedSysSchemas;
	}

	/**
	 * Lists one row per schema, with the catalog name, the schema name and any customised extra
	 * columns.
	 */
	@Override
	public List<Parameters> getRows(Connection3 connect, ErrorReporting errors, AbstractLoadStatement load,
			ParamList list) throws Exception
	{
		Schema[] schemas = null;
		try
		{
			String catalogName = getFilterValue(load, "CatalogName", list);
			// Assumes the connection is a ContextWrapper around a Connection2, and otherwise
			// throws ClassCastException.
			Connection2 metaConnection = (Connection2) ((ContextWrapper)connect).unwrap();
			if (metaConnection.supports(ConnectionProperty2.SupportMetaQueryFilter))
			{
				schemas = metaConnection.getSchemas(catalogName);
			}
			else
			{
				// Without filter support an empty or pattern catalog lists the schemas of all catalogs
				if ((StringUtils.isEmpty(catalogName)) || 
					(StringUtils.isPattern(catalogName, null)))
					schemas = metaConnection.getSchemas(null);
				else
				{
					// If the source has a single catalog, a different catalog name returns no rows
					// instead of an error.
					if ((metaConnection.getFlag(ConnectionProperty2.SupportsMultipleCatalogs, false)) ||
							(StringUtils.textEquals(catalogName, metaConnection.catalogName())))
						schemas = metaConnection.getSchemas(catalogName);
					else
						schemas = new Schema[0];
				}
			}
		}
		catch (Exception e)
		{
			// When handleError returns false the error is swallowed, schemas stays null, and an
			// empty list is returned.
			if (handleError(connect, errors, e)) {
				throw e;
			}
		}
		List rows = new ArrayList();
		if (schemas != null)
		{
			XmlColumnSpec[] extraColumns = getExtraColumns(connect);
			ColumnSpec[] columnSpecs = mergeColumns(this.columns, extraColumns);
			HashMap columnIndex = buildColumnIndex(columnSpecs);
			for (Schema schema : schemas)
			{
				Vector values = new Vector(columnSpecs.length);
				// setSize fills in every slot, including extra columns, so that set does not
				// throw.
				values.setSize(columnSpecs.length);
				values.set(0, schema.getCatalogName());
				values.set(1, schema.getSchemaName());

				fillExtraColumns(extraColumns, values, schema);

				RsbItem rowValues = new RsbItem(false, columnIndex, values, null);
				AttributeItem element = new AttributeItem("", rowValues);
				FeedItemWrapper item = new FeedItemWrapper(element, true);
				rows.add(item);
			}
		}
		return rows;
	}
}
