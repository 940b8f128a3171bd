package LorbeVel;

import java.util.Vector;

final class ColumnsMetadataQuery
	extends MetadataQuery {

	/**
	 * Falls back to 8 when the chosen setting is missing or does not parse.
	 */
	private int resolveLengthLimit () {
		String text = this.connectionInfo.getConfig ().serverVariables.get (SettingKeys.LENGTH_KEY);
		if (StringUtils.isEmpty (text))
			text = this.connectionInfo.getConfig ().serverVariables.get (SettingKeys.ALT_LENGTH_KEY);
		final IntSetting configValue = IntSetting.parse (text);
		return configValue != null ? configValue.intValue () : 8;
	}
	private TaskContext connectionInfo;

	public ColumnsMetadataQuery (
		TaskContext connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	/**
	 * Builds one column descriptor for each row gathered under "ColumnName". Each descriptor is
	 * sized by the connection's max length and the configured length limit.
	 */
	public ParameterList buildResult ()
		throws Exception {
		final Vector columns = ColumnsMetadataQuery.fetchColumns (this.catalogName, this.tableName, this.connection);
		final Parameters[] columnArray = new Parameters[columns.size ()];

		for (int i = 0; i < columns.size (); ++i)
			columnArray[i] = (Parameters) columns.get (i);

		final int maxLength = this.connectionInfo.getMaxLength ();
		final int column_length_setting = this.resolveLengthLimit ();
		final Vector mdcColumns = new Vector ();

		ParameterRows.collect (columnArray, "ColumnName", null, mdcColumns);

		final ColumnMetadata[] descriptors = new ColumnMetadata[mdcColumns.size ()];

		for (int i = 0; i < mdcColumns.size (); ++i)
			descriptors[i] = ColumnDescriptors.fromRow ((Parameters) mdcColumns.get (i), maxLength, column_length_setting);
		return new ParameterList (descriptors);
	}

	/**
	 * Each column becomes one row that carries two key sets: the generic names, such as TableName,
	 * and MySQL-style names, such as FIELD, TYPE, NULL and KEY.
	 */
	public static Vector fetchColumns (
		String tableName,
		String collectionId,
		SchemaProvider connection) throws Exception {
		final ColumnSpec[] columns = connection.getColumns (null, null, collectionId);
		final Vector result = new Vector ();

		for (ColumnSpec column : columns) {
			final Parameters row = new FeedItemWrapper (new AttributeItem (), true);
			row.set ("TableName", column.getTable ());
			row.set ("ColumnName", column.getColumn ());
			row.set ("IsNullable", column.isSearchable () + "");
			row.set ("DataType", column.getDataType () + "");
			row.set ("ColumnSize", column.getPrecision () + "");
			row.set ("IsKey", column.isFixedScale () + "");
			row.set ("MySqlDataType", MySqlTypes.mysqlColumnType (column.getDataType (), column.getPrecision (), column.getScale (), column.getRadix (), Boolean.valueOf (true)));
			row.set ("FIELD", column.getColumn ());
			row.set ("TYPE", MySqlTypes.mysqlColumnType (column.getDataType (), column.getPrecision (), column.getScale (), column.getRadix (), Boolean.valueOf (true)));
			// NULL and KEY take the MySQL spellings "YES"/"NO" and "PRI"/"NO".
			row.set ("NULL", column.isSearchable () ? "YES" : "NO");
			row.set ("KEY", column.isFixedScale () ? "PRI" : "NO");
			row.set ("DEFAULT", "NULL");
			// A column marked read-only or unsigned is reported as "auto_increment".
			row.set ("EXTRA", column.isReadOnly () || column.isUnsigned () ? "auto_increment" : "");
			row.set ("PRIVILEGES", "select,insert,update,references");
			row.set ("COMMENT", "");
			row.set ("COLUMNSIZE", column.getPrecision () + "");
			result.add (row);
		}
		return result;
	}
}
