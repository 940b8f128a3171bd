package LorbeVel;

/**
 * Builds one SQL column definition per column and the table-level key constraints, quoting names
 * through the dialect set with setQuoter.
 */
public class SqlDdlBuilder extends BaseSqlTransformer
{
	private SqlDialect quoter;
	/**
	 * Each array below is one type group, and its position in typeCategory gives the group number,
	 * from 1 for these character types to 6 for the date types.
	 */
	private static final String[] charTypes =
	{
		"CHAR", "CHARACTER", "VARCHAR", "CHARACTER VARYING", "CHAR VARYING",
		"NCHAR", "NATIONAL CHAR", "NATIONAL CHARACTER", "NCHAR VARYING", "NATIONAL CHAR VARYING",
		"NATIONAL CHARACTER VARYING"
	};
	private static final String[] smallintTypes =
	{
		"SMALLINT", "INT", "INTEGER", "REAL", "DOUBLE PRECISION", "BIGINT"
	};
	private static final String[] floatTypes =
	{
		"FLOAT", "DEC", "DECIMAL", "NUMERIC"
	};
	private static final String[] bitTypes =
	{
		"BIT", "BIT VARYING"
	};
	private static final String[] blobTypes =
	{
		"BLOB", "BINARY LARGE OBJECT"
	};
	private static final String[] dateTypes =
	{
		"DATE", "TIME", "TIMESTAMP"
	};
	// Pairs of (alias, standard type name)
	private static final String[] typeAliases =
	{
		"VARCHAR", "VARCHAR", "BIT", "BIT", "BINARY", "BLOB", "BIGINT", "BIGINT", "INTEGER", "INTEGER", "SMALLINT",
		"SMALLINT", "FLOAT", "FLOAT", "DOUBLE", "DOUBLE PRECISION", "DECIMAL", "DECIMAL", "DATE", "DATE", "TIME", "TIME",
		"TIMESTAMP", "TIMESTAMP"
	};

	public void setQuoter(SqlDialect quoter)
	{
		this.quoter = quoter;
	}

	@Override
	public SqlDialect createContext()
	{
		return quoter;
	}

	/**
	 * Renders "name TYPE[(len[, scale])] [DEFAULT x] [NOT NULL]". Here label holds the length,
	 * defaultValue holds the scale and comment holds the default expression.
	 */
	@Override
	public String printLimit(ColumnDefinition param) throws Exception
	{
		String identifier;
		String quotedName;
		String typeName;
		String length;
		String scale;
		int lengthValue;
		int category;
		// Throws NullPointerException if no quoter has been set.
		identifier = IdentifierUtils.normalize(param.name, this.quoter);
		quotedName = this.quoter.quote(identifier);
		typeName = param.sqlType;
		length = param.label;
		scale = param.defaultValue;
		// A missing or non-numeric length becomes 0, which leaves the length off for groups 1, 4
		// and 5.
		lengthValue = StringUtils.toInt(length, 0);
		category = typeCategory(typeName);
		// Only an unknown type is sent through the alias table. Aliases map to names that are
		// already in a group, so a second lookup is enough, for example BINARY becomes BLOB (group
		// 5). A null alias leaves typeName null and falls through to the error.
		if (-1 == category && null != (typeName = aliasFor(typeName)))
		{
			category = typeCategory(typeName);
		}
		// A VARCHAR column with label "40" becomes VARCHAR(40). With label "0" or "x" it becomes a
		// bare VARCHAR.
		if (1 == category)
		{
			if (lengthValue > 0)
			{
				typeName = formatType(typeName, length, null);
			}
			else
			{
				typeName = formatType(typeName, null, null);
			}
		}
		else if (2 == category)
		{
			// Integer and double types never get a length.
			typeName = formatType(typeName, null, null);
		}
		else if (3 == category)
		{
			// Numeric types pass the raw strings with no positive check. A length of "10" and a
			// scale of "2" give DECIMAL(10, 2). An empty length drops the scale as well.
			typeName = formatType(typeName, length, scale);
		}
		else if (4 == category)
		{
			if (lengthValue > 0)
			{
				typeName = formatType(typeName, length, null);
			}
			else
			{
				typeName = formatType(typeName, null, null);
			}
		}
		else if (5 == category)
		{
			if (lengthValue > 0)
			{
				typeName = formatType(typeName, length, null);
			}
			else
			{
				typeName = formatType(typeName, null, null);
			}
		}
		else if (6 == category)
		{
			typeName = formatType(typeName, null, null);
		}
		else
			throw Messages.error("SQL Standard Dialect", "Unknown datatype: {0}.", new Object[]{param.sqlType});
		String defaultClause = "";
		if (!StringUtils.isEmpty(param.comment))
		{
			defaultClause = "DEFAULT " + param.comment;
		}
		String nullClause = "";
		// Primary key columns never get NOT NULL here, even when they are marked non-nullable.
		if (!param.primaryKey && !param.nullable)
		{
			nullClause = "NOT NULL";
		}
		StringBuilder builder = new StringBuilder();
		builder.append(quotedName);
		builder.append(" ").append(typeName);
		if (!StringUtils.isEmpty(defaultClause))
		{
			builder.append(" ").append(defaultClause);
		}
		if (!StringUtils.isEmpty(nullClause))
		{
			builder.append(" ").append(nullClause);
		}
		return builder.toString();
	}

	/**
	 * Returns the trailing constraint clause, for example PRIMARY KEY("a", "b"), UNIQUE("id"). It
	 * returns null, not an empty string, when no column is a key or auto-increment.
	 */
	@Override
	public String printParameters(ColumnList<ColumnDefinition> columns) throws Exception
	{
		StringBuilder primaryKeyColumns;
		StringBuilder uniqueColumns;
		String identifier;
		String quotedName;
		primaryKeyColumns = new StringBuilder();
		uniqueColumns = new StringBuilder();
		for (ColumnDefinition param : columns)
		{
			if (param.primaryKey || param.autoIncrement)
			{
				identifier = IdentifierUtils.normalize(param.name, this.quoter);
				quotedName = this.quoter.quote(identifier);
				if (param.primaryKey)
				{
					if (primaryKeyColumns.length() > 0)
					{
						primaryKeyColumns.append(", ");
					}
					primaryKeyColumns.append(quotedName);
				}
				// Auto-increment columns are listed in UNIQUE even when they are also in the
				// primary key.
				if (param.autoIncrement)
				{
					if (uniqueColumns.length() > 0)
					{
						uniqueColumns.append(", ");
					}
					uniqueColumns.append(quotedName);
				}
			}
		}
		StringBuilder result = new StringBuilder();
		if (primaryKeyColumns.length() > 0)
		{
			result.append("PRIMARY KEY(").append(primaryKeyColumns.toString()).append(")");
		}
		if (uniqueColumns.length() > 0)
		{
			if (primaryKeyColumns.length() > 0)
			{
				result.append(", ");
			}
			result.append("UNIQUE(").append(uniqueColumns.toString()).append(")");
		}
		return result.length() > 0 ? result.toString() : null;
	}

	// Returns the type group (1..6) or -1 when the type is unknown
	private static int typeCategory(String type)
	{
		if (containsType(charTypes, type))
			return 1;
		if (containsType(smallintTypes, type))
			return 2;
		if (containsType(floatTypes, type))
			return 3;
		if (containsType(bitTypes, type))
			return 4;
		if (containsType(blobTypes, type))
			return 5;
		if (containsType(dateTypes, type))
			return 6;
		return -1;
	}

	/**
	 * Walks typeAliases two entries at a time, so the array must keep an even length in (alias,
	 * target) order. Returns null for an empty type or no match.
	 */
	private static String aliasFor(String type)
	{
		if (!StringUtils.isEmpty(type))
		{
			for (int i = 0; i < typeAliases.length; i += 2)
				if (StringUtils.textEquals(type, typeAliases[i]))
					return typeAliases[(i + 1)];
		}
		return null;
	}

	private static String formatType(String type, String length, String scale)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(type);
		if (!StringUtils.isEmpty(length))
		{
			builder.append("(").append(length);
			if (!StringUtils.isEmpty(scale))
				builder.append(", ").append(scale);
			builder.append(")");
		}
		return builder.toString();
	}

	/**
	 * Returns false for a null type, which leads to the unknown-datatype error.
	 */
	private static boolean containsType(String[] typeList, String type)
	{
		if ((typeList != null) && (type != null))
		{
			String[] types = typeList;
			int len = types.length;
			for (int i = 0; i < len; i++)
			{
				String candidate = types[i];
				if (StringUtils.textEquals(candidate, type))
					return true;
			}
		}
		return false;
	}
}
