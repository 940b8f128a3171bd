package LorbeVel;

class SchemaQueryProvider extends SchemaQueryBase {
	public SchemaQueryProvider(Connection2 connection) {
		super(connection);
	}

	@Override
	protected String getMetadataQuery(String sql) {
		// Only the exact "SELECT * FROM ASYS_TABLECOLUMNS" form is rewritten; any other SQL falls
		// through every branch and gets null back.
		if (StringUtils.matches("SELECT * FROM ASYS_TABLECOLUMNS", sql)) {
			// Identity columns (IsOwnedByDB) are always reported as not nullable, whatever
			// tc.IsNullable holds. The WHERE on t.TableType drops the unmatched rows the LEFT JOIN
			// would keep, so this acts as an inner join.
			return "     SELECT tc.Id, tc.ParentId, tc.ColumnName, tc.Ordinal,\n          CASE \n            WHEN tc.IsOwnedByDB THEN 0\n            ELSE tc.IsNullable\n          END AS IsNullable,\n          tc.DataType, tc.IsDbGenerated, tc.IsOwnedByDB as IsIdentity,\n          NULL as [Default], NULL as MaxLength, NULL as DateTimePrecision,\n          NULL as Precision, Scale, '' as CollationCatalog, \n          '' as CollationSchema, '' as CollationName, \n          '' as CharacterSetCatalog, '' as CharacterSetSchema, \n          '' as CharacterSetName, 0 as IsMultiSet, \n          t.TableType AS TableType" + "        FROM asys_tablecolumns AS tc LEFT JOIN asys_tables AS t ON tc.ParentId = t.Id WHERE t.TableType IN ('TABLE')";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_VIEWCOLUMNS", sql)) {
			// Same projection as the table-column query, filtered to VIEW rows instead of TABLE
			// rows.
			return "        SELECT tc.Id, tc.ParentId, tc.ColumnName, tc.Ordinal,\n          CASE \n            WHEN tc.IsOwnedByDB THEN 0\n            ELSE tc.IsNullable\n          END AS IsNullable,\n          tc.DataType, tc.IsDbGenerated, tc.IsOwnedByDB as IsIdentity,\n          NULL as [Default], NULL as MaxLength, NULL as DateTimePrecision,\n          NULL as Precision, Scale, '' as CollationCatalog, \n          '' as CollationSchema, '' as CollationName, \n          '' as CharacterSetCatalog, '' as CharacterSetSchema, \n          '' as CharacterSetName, 0 as IsMultiSet, \n          t.TableType AS TableType" + "        FROM asys_tablecolumns tc LEFT JOIN asys_tables t ON tc.ParentId = t.Id WHERE t.TableType IN ('VIEW')";

		}

		if (StringUtils.matches("SELECT * FROM ASYS_PROCEDURES", sql)) {
			return "        SELECT Id, ProcedureName, CatalogName, SchemaName\n        FROM asys_procedures WHERE ProcedureType = 'PROCEDURE'";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_FUNCTIONS", sql)) {
			// Functions and procedures share asys_procedures and differ only by ProcedureType.
			// Every return attribute here is a fixed placeholder, not read from the catalog.
			return "     SELECT Id, ProcedureName, '' as CatalogName, '' as SchemaName,\n          'string' as ReturnTypeName, 0 as ReturnMaxLength, 0 as ReturnPrecision,\n          0 as ReturnDateTimePrecision, 0 as ReturnScale, '' as ReturnCollationCatalog,\n          '' as ReturnCollationSchema, '' as ReturnCollationName,\n          '' as ReturnCharacterSetCatalog, '' as ReturnCharacterSetSchema,\n          '' as ReturnCharacterSetName, 0 as ReturnIsMultiSet, false as IsAggregate, \n          false as IsBuiltIn, false as IsNiladic\n        FROM asys_procedures WHERE ProcedureType = 'FUNCTION'";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_PROCEDUREPARAMETERS", sql)) {
			return "     SELECT Id, ParentId, ParameterName, Ordinal, \n          Direction, DataType,\n          NULL as MaxLength, NULL as DateTimePrecision,\n          NULL as Precision, Scale, ''as CollationCatalog, \n          '' as CollationSchema, '' as CollationName, \n          '' as CharacterSetCatalog, '' as CharacterSetSchema, \n          '' as CharacterSetName, 0 as IsMultiSet,\n          Direction as Mode, NULL as [Default]\n        FROM asys_procedureparameters";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_FUNCTIONPARAMETERS", sql)) {
			// Identical to the procedure-parameter query, so function parameters are read from the
			// same table with no filter.
			return "      SELECT Id, ParentId, ParameterName, Ordinal, \n          Direction, DataType,\n          NULL as MaxLength, NULL as DateTimePrecision,\n          NULL as Precision, Scale, ''as CollationCatalog, \n          '' as CollationSchema, '' as CollationName, \n          '' as CharacterSetCatalog, '' as CharacterSetSchema, \n          '' as CharacterSetName, 0 as IsMultiSet,\n          Direction as Mode, NULL as [Default]\n        FROM asys_procedureparameters";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_CONSTRAINTS", sql)) {
			return "      SELECT c.Id, c.TableName, c.ConstraintName, 0 as IsDeferrable,\n          0 as IsInitiallyDeferred, ConstraintType\n        FROM asys_constraints c INNER JOIN asys_tables t\n          ON c.TableName = t.Id AND t.TableType = 'TABLE'";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_CHECKCONSTRAINTS", sql)) {
			// CHECK constraints come back with an empty Expression, so callers cannot rely on the
			// check text.
			return "      SELECT Id, '' as Expression\n        FROM asys_constraints where ConstraintType='CHECK'";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_CONSTRAINTCOLUMNS", sql)) {
			return "      SELECT ConstraintId, ColumnId\n        FROM asys_constraintcolumns as cc LEFT JOIN asys_constraints as c\n        ON cc.Id = c.Id LEFT JOIN asys_tables as t ON c.TableName = t.Id WHERE t.TableType = 'TABLE'";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS", sql)) {
			// Update and delete rules are always empty strings.
			return "      SELECT Id, '' as UpdateRule, '' as DeleteRule\n        FROM asys_constraints where ConstraintType='FOREIGN KEY'";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_FOREIGNKEYS", sql)) {
			return "      SELECT Id, Ordinal, ConstraintId,\n          FromColumnId, ToColumnId\n        FROM asys_foreignkeys";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_VIEWCONSTRAINTS", sql)) {
			return "      SELECT c.Id, c.TableName, c.ConstraintName, 0 as IsDeferrable,\n          0 as IsInitiallyDeferred, ConstraintType\n        FROM asys_constraints c INNER JOIN asys_tables t\n          ON c.TableName = t.Id AND t.TableType = 'VIEW'";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS", sql)) {
			return "      SELECT cc.ConstraintId, cc.ColumnId\n        FROM asys_constraintcolumns as cc LEFT JOIN asys_constraints as C\n        ON cc.Id = c.Id LEFT JOIN asys_tables as t ON c.TableName = t.Id WHERE t.TableType = 'VIEW'";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_VIEWFOREIGNKEYS", sql)) {
			// This filter matches ConstraintType 'FOREIGN KEY_2', not 'FOREIGN KEY', so it returns
			// no rows unless that exact type value exists.
			return "     SELECT Id, 0 as Ordinal, '' as ConstraintId,\n          '' as FromColumnId, '' as ToColumnId\n        FROM asys_constraints where ConstraintType='FOREIGN KEY_2'";
		}

		if (StringUtils.matches("SELECT * FROM ASYS_VIEWS", sql)) {
			StringBuilder viewTableQuery = new StringBuilder();
			viewTableQuery.append("SELECT ");
			viewTableQuery.append("Id, TableName, CatalogName, SchemaName ");
			viewTableQuery.append("FROM asys_tables ");
			// The configured view types are used as the IN list; a null or empty value leaves the
			// WHERE clause off.
			String whereClause = connection.getProviderConfig().getViewTypes();
			if (!StringUtils.isNullOrEmpty(whereClause))
				viewTableQuery.append("WHERE TableType IN (").append(whereClause).append(")");
			return viewTableQuery.toString();
		}

		if (StringUtils.matches("SELECT * FROM ASYS_TABLES", sql)) {
			StringBuilder selectTableQuery = new StringBuilder();
			selectTableQuery.append("SELECT ");
			selectTableQuery.append("Id, TableName, CatalogName, SchemaName ");
			selectTableQuery.append("FROM asys_tables ");
			// Same handling as for views, using the configured table types instead.
			String whereClause = connection.getProviderConfig().getTableTypes();
			if (!StringUtils.isNullOrEmpty(whereClause))
				selectTableQuery.append("WHERE TableType IN (").append(whereClause).append(")");
			return selectTableQuery.toString();
		}
		// null means the SQL is not one of the recognised metadata queries.
		return null;
	}
}
