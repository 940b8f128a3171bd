package LorbeVel;

import java.util.Map;

/**
 * Wraps a delegate metadata source and rewrites its results from the connection properties. It can
 * drop catalog or schema names, upper-case identifiers, renumber columns and report views as
 * tables. Every public query logs a start line, then a success line or an error line, and rethrows
 * any failure unchanged.
 */
class FilteringMetadata extends AbstractMetadata implements MetadataSource {

	private Connection2 connection;

	public FilteringMetadata(Connection3 delegate, //
			Connection2 connection) {
		super(connection, delegate);
		this.connection = connection;
	}

	@Override
	public Catalog[] getCatalogs() throws Exception {
		logStart("Executing catalog query", null);
		long start = System.currentTimeMillis();
		try {
			// Settings are reloaded only when the delegate returns a result, so a null result is
			// passed on untouched. When catalogs are disabled, a non-null result becomes an empty
			// array.
			Catalog[] catalogs = getDelegate().getCatalogs();
			if (catalogs != null) {
				connection.properties.loadSettings(connection);
				if (!connection.properties.returnCatalog) {
					catalogs = new Catalog[] {};
				}
			}
			logSuccess("Executed  catalog query", null, catalogs, System.currentTimeMillis() - start);
			return catalogs;
		} catch (Exception e) {
			logError(1, "Executed  catalog query", null, "Error: {0}", e);
			throw e;
		}
	}

	@Override
	public Schema[] getSchemas(String catalog) throws Exception {
		logStart("Executing schema query: [{0}]", catalog);
		long start = System.currentTimeMillis();
		try {
			Schema[] schemas = getDelegate().getSchemas(catalog);
			// Unlike the other queries, this one builds a new array instead of rewriting the
			// delegate's array in place.
			if (schemas != null) {
				ConnectionProperties3 properties = connection.getProperties();
				if (properties.upperCaseIdentifiers || //
						!properties.returnCatalog || //
						!properties.returnSchema) {
					Schema[] filteredSchemas = new Schema[schemas.length];
					for (int i = 0; i < schemas.length; i++) {
						Schema schema = schemas[i];
						String filteredCatalog = schema.getCatalog();
						String filteredSchema = schema.getSchema();
						// An entry is copied only when a value actually changed, or when
						// upper-casing is on. Otherwise the delegate's own object is returned.
						boolean copy = false;
						if (!properties.returnCatalog && filteredCatalog != null) {
							filteredCatalog = null;
							copy = true;
						}
						if (!properties.returnSchema && filteredSchema != null) {
							filteredSchema = null;
							copy = true;
						}
						if (properties.upperCaseIdentifiers) {
							filteredCatalog = StringUtils.toUpperCase(filteredCatalog);
							filteredSchema = StringUtils.toUpperCase(filteredSchema);
							copy = true;
						}
						if (copy) {
							filteredSchemas[i] = Schema.copyWithValues(schema, filteredCatalog, filteredSchema);
						} else {
							filteredSchemas[i] = schema;
						}
					}
					schemas = filteredSchemas;
				}
			}
			logSuccess("Executed  schema query: [{0}]", catalog, schemas, System.currentTimeMillis() - start);
			return schemas;
		} catch (Exception e) {
			logError(1, "Executed  schema query: [{0}]", catalog, "Error: {0}", e);
			throw e;
		}
	}

	@Override
	public EntityMetadata[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		logStart("Executing table schema query: [{0}]", table);
		long start = System.currentTimeMillis();
		try {
			EntityMetadata[] tables = collectTables(catalog, schema, table, types);
			logSuccess("Executed  table schema query: Table: [{0}]", table, tables, System.currentTimeMillis() - start);
			return tables;
		} catch (Exception e) {
			logError(1, "Executed  table schema query: Table: [{0}]", table, "Error: {0}", e);
			throw e;
		}
	}

	@Override
	public ColumnSpec[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		logStart("Executing column schema query: [{0}]", table);
		long start = System.currentTimeMillis();
		try {
			ColumnSpec[] columns = getDelegate().getColumns(catalog, schema, table, column);
			ConnectionProperties3 properties = connection.getProperties();
			// Normalizing renumbers the id of each column to its position within its own table,
			// counting from zero.
			boolean normalize = StringUtils
					.indexOf((String[]) connection.getProperty(ConnectionProperty2.QueryFullMetadata), "Columns") > -1;
			if (columns != null && (properties.upperCaseIdentifiers || //
					!properties.returnCatalog || //
					!properties.returnSchema || //
					normalize)) {
				// The counter restarts whenever catalog, schema or table differs from the previous
				// entry. For example, A.x, A.y, B.z get 0, 1, 0.
				int pos = 0;
				for (int i = 0; i < columns.length; i++) {
					ColumnSpec info = columns[i];
					String cat = info.getCatalog();
					String sch = info.getSchema();
					String tab = info.getTable();
					String col = info.getColumn();
					int dataType = info.getId();
					boolean copy = false;
					if (!properties.returnCatalog && cat != null) {
						cat = null;
						copy = true;
					}
					if (!properties.returnSchema && sch != null) {
						sch = null;
						copy = true;
					}
					if (properties.upperCaseIdentifiers) {
						cat = StringUtils.toUpperCase(cat);
						sch = StringUtils.toUpperCase(sch);
						tab = StringUtils.toUpperCase(tab);
						col = StringUtils.toUpperCase(col);
						copy = true;
					}
					if (normalize) {
						if (i > 0) {
							// The previous entry may already have been replaced in place during
							// this loop. The comparison therefore sees its filtered, upper-cased
							// names, which match the form of the current values.
							ColumnSpec previous = columns[i - 1];
							if (!StringUtils.equalsSafe(tab, previous.getTable()) || //
									!StringUtils.equalsSafe(sch, previous.getSchema()) || //
									!StringUtils.equalsSafe(cat, previous.getCatalog())) {
								pos = 0;
							}
						}

						// A copy is forced only when the position differs from the delegate's id.
						if (dataType != pos) {
							dataType = pos;
							copy = true;
						}
						pos += 1;
					}
					if (copy) {
						// The table and column names are each passed twice, so both slots of the
						// copy get the same filtered value.
						columns[i] = ColumnSpec.copyWithValues(info, //
								dataType, //
								cat, //
								sch, //
								tab, //
								tab, //
								col, //
								col, //
								info.getDataType(), //
								info.getTypeName(), //
								info.getPrecision(), //
								info.getScale(), //
								info.getRadix(), //
								info.isUnsigned(), //
								info.isAutoIncrement(), //
								info.isNullable(), //
								info.isSearchable(), //
								info.isCaseSensitive(), //
								info.isFixedScale(), //
								info.isReadOnly(), //
								info.getComment(), //
								info.getDefaultValue());
					}
				}
			}
			logSuccess("Executed  column schema query: [{0}]", table, columns, System.currentTimeMillis() - start);
			return columns;
		} catch (Exception e) {
			logError(1, "Executed  column schema query: [{0}]", table, "Error: {0}", e);
			throw e;
		}
	}

	@Override
	public Procedure[] getProcedures(String catalog, String schema, String procedure) throws Exception {
		logStart("Executing procedure schema query: [{0}]", procedure);
		long start = System.currentTimeMillis();
		try {
			Procedure[] procedures = getDelegate().getProcedures(catalog, schema, procedure);
			if (procedures != null) {
				ConnectionProperties3 properties = connection.getProperties();
				if (properties.upperCaseIdentifiers || //
						!properties.returnCatalog || //
						!properties.returnSchema) {
					// Entries are replaced in the delegate's array in place, and the same array is
					// returned.
					for (int i = 0, size = procedures.length; i < size; i++) {
						Procedure info = procedures[i];
						String cat = info.getCatalog();
						String sch = info.getSchema();
						String pro = info.getName();
						boolean copy = false;
						if (!properties.returnCatalog && cat != null) {
							cat = null;
							copy = true;
						}
						if (!properties.returnSchema && sch != null) {
							sch = null;
							copy = true;
						}
						if (properties.upperCaseIdentifiers) {
							cat = StringUtils.toUpperCase(cat);
							sch = StringUtils.toUpperCase(sch);
							pro = StringUtils.toUpperCase(pro);
							copy = true;
						}
						if (copy) {
							procedures[i] = Procedure.copyWithValues(info, cat, sch, pro, info.getType(),
									info.getSpecificName(), info.getOther());
						}
					}
				}
			}
			logSuccess("Executed procedure schema query: [{0}]", procedure, procedures,
					System.currentTimeMillis() - start);
			return procedures;
		} catch (Exception e) {
			logError(1, "Executed procedure schema query: [{0}]", procedure, "Error: {0}", e);
			throw e;
		}
	}

	@Override
	public Parameter2[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception {
		logStart("Executing procedure parameters schema query: [{0}]", procedure);
		long start = System.currentTimeMillis();
		try {
			Parameter2[] columns = getDelegate().getProcedureColumns(catalog, schema, procedure);
			if (columns != null) {
				ConnectionProperties3 properties = connection.getProperties();
				if (properties.upperCaseIdentifiers || //
						!properties.returnCatalog || //
						!properties.returnSchema || //
						properties.mapResultColumnsAsOutParameters) {
					for (int i = 0; i < columns.length; i++) {
						Parameter2 info = columns[i];
						String cat = info.getCatalog();
						String sch = info.getSchema();
						String proc = info.getProcedureName();
						String col = info.getColumnName();
						int type = info.getColumnType();
						boolean copy = false;
						if (!properties.returnCatalog && cat != null) {
							cat = null;
							copy = true;
						}
						if (!properties.returnSchema && sch != null) {
							sch = null;
							copy = true;
						}
						// This runs before upper-casing, so the type is remapped whatever the
						// identifier settings are.
						if (properties.mapResultColumnsAsOutParameters) {
							// result columns are reported as out parameters
							if (type == 3) {
								type = 4;
								copy = true;
							}
						}
						if (properties.upperCaseIdentifiers) {
							cat = StringUtils.toUpperCase(cat);
							sch = StringUtils.toUpperCase(sch);
							proc = StringUtils.toUpperCase(proc);
							col = StringUtils.toUpperCase(col);
							copy = true;
						}
						if (copy) {
							columns[i] = Parameter2.copyWithValues(info, //
									info.getSpecificName(), //
									info.getFunctionName(), //
									cat, //
									sch, //
									proc, //
									col, //
									type, //
									info.getDataType(), //
									info.getPrecision(), //
									info.getLength(), //
									info.getScale(), //
									info.getRadix(), //
									info.isNullable(), //
									info.getRemarks(), //
									info.getOrdinal());
						}
					}
				}
			}
			logSuccess("Executed procedure parameters schema query: [{0}]", procedure, columns,
					System.currentTimeMillis() - start);
			return columns;
		} catch (Exception e) {
			logError(1, "Executed procedure parameters schema query: [{0}]", procedure,
					"Error: {0}", e);
			throw e;
		}
	}

	@Override
	public Procedure[] getFunctions(String catalog, String schema, String function) throws Exception {
		logStart("Executing procedure schema query: [{0}]", function);
		long start = System.currentTimeMillis();
		try {
			Procedure[] functions = getDelegate().getFunctions(catalog, schema, function);
			if (functions != null) {
				ConnectionProperties3 properties = connection.getProperties();
				if (properties.upperCaseIdentifiers || //
						!properties.returnCatalog || //
						!properties.returnSchema) {
					for (int i = 0, size = functions.length; i < size; i++) {
						Procedure info = functions[i];
						String cat = info.getCatalog();
						String sch = info.getSchema();
						String func = info.getName();
						boolean copy = false;
						if (!properties.returnCatalog && cat != null) {
							cat = null;
							copy = true;
						}
						if (!properties.returnSchema && sch != null) {
							sch = null;
							copy = true;
						}
						if (properties.upperCaseIdentifiers) {
							cat = StringUtils.toUpperCase(cat);
							sch = StringUtils.toUpperCase(sch);
							func = StringUtils.toUpperCase(func);
							copy = true;
						}
						if (copy) {
							functions[i] = Procedure.copyWithValues(info, cat, sch, func, info.getRemarks(),
									info.getType(), info.getSpecificName(), info.getOther());
						}
					}
				}
			}
			logSuccess("Executed procedure schema query: [{0}]", function, functions,
					System.currentTimeMillis() - start);
			return functions;
		} catch (Exception e) {
			logError(1, "Executed procedure schema query: [{0}]", function, "Error: {0}", e);
			throw e;
		}
	}

	@Override
	public Parameter2[] getFunctionColumns(String catalog, String schema, String function) throws Exception {
		logStart("Executing procedure parameters schema query: [{0}]", function);
		long start = System.currentTimeMillis();
		try {
			Parameter2[] columns = getDelegate().getFunctionColumns(catalog, schema, function);
			if (columns != null) {
				ConnectionProperties3 properties = connection.getProperties();
				if (properties.upperCaseIdentifiers || //
						!properties.returnCatalog || //
						!properties.returnSchema) {
					for (int i = 0; i < columns.length; i++) {
						Parameter2 info = columns[i];
						String cat = info.getCatalog();
						String sch = info.getSchema();
						String func = info.getProcedureName();
						String col = info.getColumnName();
						boolean copy = false;
						if (!properties.returnCatalog && cat != null) {
							cat = null;
							copy = true;
						}
						if (!properties.returnSchema && sch != null) {
							sch = null;
							copy = true;
						}
						if (properties.upperCaseIdentifiers) {
							cat = StringUtils.toUpperCase(cat);
							sch = StringUtils.toUpperCase(sch);
							func = StringUtils.toUpperCase(func);
							col = StringUtils.toUpperCase(col);
							copy = true;
						}
						if (copy) {
							// Unlike in getProcedureColumns, the column type is kept as the
							// delegate reported it and never remapped.
							columns[i] = Parameter2.copyWithValues(info, //
									info.getSpecificName(), //
									info.getFunctionName(), //
									cat, //
									sch, //
									func, //
									info.getColumnQualifier(), //
									col, //
									info.getColumnType(), //
									info.getDataType(), //
									info.getPrecision(), //
									info.getLength(), //
									info.getScale(), //
									info.getRadix(), //
									info.isNullable(), //
									info.getRemarks(), //
									info.getOrdinal());
						}
					}
				}
			}
			logSuccess("Executed procedure parameters schema query: [{0}]", function, columns,
					System.currentTimeMillis() - start);
			return columns;
		} catch (Exception e) {
			logError(1, "Executed procedure parameters schema query: [{0}]", function,
					"Error: {0}", e);
			throw e;
		}
	}

	@Override
	public IndexInfo[] getIndexInfo(String catalog, String schema, String table) throws Exception {
		logStart("Executing indexes schema query: [{0}]", table);
		long start = System.currentTimeMillis();
		try {
			IndexInfo[] indexes = getDelegate().getIndexInfo(catalog, schema, table);
			if (indexes != null) {
				ConnectionProperties3 properties = connection.getProperties();
				if (properties.upperCaseIdentifiers || //
						!properties.returnCatalog || //
						!properties.returnSchema) {
					for (int i = 0; i < indexes.length; i++) {
						IndexInfo info = indexes[i];
						String cat = info.getCatalog();
						String sch = info.getSchema();
						String tab = info.getTable();
						String col = info.getColumnName();
						String idx = info.getIndexName();
						boolean copy = false;
						if (!properties.returnCatalog && cat != null) {
							cat = null;
							copy = true;
						}
						if (!properties.returnSchema && sch != null) {
							sch = null;
							copy = true;
						}
						if (properties.upperCaseIdentifiers) {
							cat = StringUtils.toUpperCase(cat);
							sch = StringUtils.toUpperCase(sch);
							tab = StringUtils.toUpperCase(tab);
							col = StringUtils.toUpperCase(col);
							idx = StringUtils.toUpperCase(idx);
							copy = true;
						}
						if (copy) {
							indexes[i] = IndexInfo.copyWithValues(info, cat, sch, tab, idx, col, //
									info.isUnique(), info.getType(), info.getOrdinal(), //
									info.getSortOrder(), info.getCardinality());
						}
					}
				}
			}
			logSuccess("Executed  indexes schema query: [{0}]", table, indexes, System.currentTimeMillis() - start);
			return indexes;
		} catch (Exception e) {
			// Failures classified as warnings are logged at level 2 instead of 1, but are still
			// rethrown.
			if (ErrorFactory2.isWarning(e)) {
				logError(2, "Executed  indexes schema query: [{0}]", table, "Warning: {0}", e);
			} else {
				logError(1, "Executed  indexes schema query: [{0}]", table, "Error: {0}", e);
			}
			throw e;
		}
	}

	/**
	 * Start lines use level 2 and success lines use level 1. A null parameter is shown as "<NULL>"
	 * rather than being left out.
	 */
	private void logStart(String message, String param) {
		Logger4 logger = connection.getLogger();
		if (logger != null && logger.isEnabled(2, LogCategory.METADATA)) {
			if (param == null) {
				param = "<NULL>";
			}
			message = LogFormatter.format(message, param);
			connection.log(logger, 2, LogCategory.METADATA, message);
		}
	}

	private void logSuccess(String message, String param, MetadataObject[] info, long time) {
		Logger4 logger = connection.getLogger();
		if (logger != null && logger.isEnabled(1, LogCategory.METADATA)) {
			if (param == null) {
				param = "<NULL>";
			}
			// A null result is counted as 0 results.
			int size = info == null ? 0 : info.length;
			message = StringUtils.format("{0}{1}{2}", LogFormatter.format(message, param), " ", //
					LogFormatter.format("Success: {0} results ({1} ms)", size, time));
			connection.log(logger, 1, LogCategory.METADATA, message);
		}
	}

	private void logError(int level, String message, String param, String detail, Exception e) {
		Logger4 logger = connection.getLogger();
		if (logger != null && logger.isEnabled(level, LogCategory.METADATA)) {
			if (param == null) {
				param = "<NULL>";
			}
			message = StringUtils.format("{0}{1}{2}", LogFormatter.format(message, param), " ", //
					LogFormatter.format(detail, StringUtils.describe(e)));
			connection.log(logger, level, LogCategory.METADATA, message);
		}
	}

	@Override
	public void setSchema(String schema) throws Exception {
		// The schema is forwarded only when the delegate also implements MetadataSource; otherwise
		// the call does nothing.
		if (delegate instanceof MetadataSource) {
			((MetadataSource) delegate).setSchema(schema);
		}
	}

	@Override
	public VersionColumn[] getVersionColumns(String catalog, String schema, String table, int scope) throws Exception {
		return getDelegate().getVersionColumns(catalog, schema, table, scope);
	}

	/**
	 * This builds the table list in one of two ways. When a tables or views setting applies, it
	 * merges the configured names with what the delegate reports; otherwise it takes the
	 * delegate's full list. It then applies the identifier rules and may append views reported as
	 * tables.
	 */
	private EntityMetadata[] collectTables(String catalog, String schema, String name, String[] types)
			throws Exception {
		connection.properties.loadSettings(connection);
		ConnectionProperties3 properties = connection.properties;
		Map<String, String> map = StringUtils.toMap(types);
		String tables = null;
		String views = null;
		boolean tablesOnly = false;
		// A null map means no type filter was given, so both configured lists apply.
		if (map == null) {
			tables = properties.tables;
			views = properties.views;
		} else {
			if (map.containsKey("TABLE")) {
				tables = properties.tables;
			}
			if (map.containsKey("VIEW")) {
				views = properties.views;
			}
		}
		TableList collectedTables = new TableList();
		Connection3 delegate = getDelegate();
		if (!StringUtils.isEmpty(tables) || !StringUtils.isEmpty(views)) {
			if (!StringUtils.isEmpty(tables)) {
				// filtered table list
				TableList delegatedTables = new TableList(delegate.getTables(catalog, schema, name,
						connection.getTableTypeInfo().getTableType()));
				TableList filteredTables = new TableList();
				// A "*" entry in the configured list means all delegated tables are kept. Listed
				// names are then used only to add entries the delegate did not report.
				boolean filterAll = addMatchingTables(tables, filteredTables, true, catalog, schema);
				if (filterAll) {
					collectedTables.addAll(delegatedTables);
				}
				for (EntityMetadata info : filteredTables.entries()) {
					int index = delegatedTables.findTableIndex(info.getCatalog(), info.getSchema(), info.getName());
					if (index > -1) {
						// When everything was already added, a listed name the delegate knows is
						// skipped so it isn't duplicated.
						if (!filterAll) {
							collectedTables.add(delegatedTables.get(index));
						}
					} else {
						// A configured name the delegate doesn't report is still returned, as a
						// synthesized entry.
						collectedTables.add(info);
					}
				}
			}
			if (!StringUtils.isEmpty(views)) {
				// filtered view list
				TableList delegatedViews = new TableList(
						delegate.getTables(catalog, schema, name, connection.getTableTypeInfo().getViewType()));
				// Setting this means views were already collected here, which stops the recursive
				// view lookup below from adding them a second time.
				tablesOnly = true;
				TableList filteredViews = new TableList();
				boolean filterAll = addMatchingTables(views, filteredViews, false, catalog, schema);
				if (filterAll) {
					collectedTables.addAll(delegatedViews);
				}
				for (EntityMetadata info : filteredViews.entries()) {
					int index = delegatedViews.findTableIndex(info.getCatalog(), info.getSchema(), info.getName());
					if (index > -1) {
						if (!filterAll) {
							collectedTables.add(delegatedViews.get(index));
						}
					} else {
						collectedTables.add(info);
					}
				}
			}
		} else {
			// full list
			collectedTables.addAll(delegate.getTables(catalog, schema, name, types));
			// With no types given, the delegate's list is treated as already including everything,
			// so the recursion below is skipped.
			if (types == null) {
				tablesOnly = true;
			} else {
				for (int i = 0; i < types.length; i++) {
					String type = types[i];
					int match = connection.matchTableType(type);
					if (match == 1) {
						tablesOnly = true;
					}
				}
			}
		}
		if (properties.upperCaseIdentifiers || //
				!properties.returnCatalog || //
				!properties.returnSchema || //
				properties.returnViewsAsTables) {
			// Entries are replaced in place by index. Any entries appended later by the recursion
			// get their rewriting inside that recursive call.
			for (int i = 0, size = collectedTables.size(); i < size; i++) {
				EntityMetadata table = (EntityMetadata) collectedTables.get(i);
				String cat = table.getCatalog();
				String sch = table.getSchema();
				String tab = table.getName();
				String type = table.getType();
				boolean copy = false;
				if (!properties.returnCatalog && cat != null) {
					cat = null;
					copy = true;
				}
				if (!properties.returnSchema && sch != null) {
					sch = null;
					copy = true;
				}
				if (properties.upperCaseIdentifiers) {
					cat = StringUtils.toUpperCase(cat);
					sch = StringUtils.toUpperCase(sch);
					tab = StringUtils.toUpperCase(tab);
					copy = true;
				}
				if (properties.returnViewsAsTables) {
					// Only entries whose type is among the view types are relabelled "TABLE".
					if (StringUtils.containsString(connection.getTableTypeInfo().getViewType(), type)) {
						type = "TABLE";
						copy = true;
					}
				}
				if (copy) {
					collectedTables.set(i, EntityMetadata.copyWithNames(table, cat, sch, tab, //
							type, table.getRemarks(), table.getTypeCatalog(), table.getTypeSchema()));
				}
			}
		}

		boolean returnViewsAsTables = false;
		if (properties.returnViewsAsTables) {
			// Views are appended as tables only if "TABLE" was requested, or if no type filter was
			// given.
			if (map != null) {
				returnViewsAsTables = map.containsKey("TABLE");
			} else {
				returnViewsAsTables = true;
			}
		}
		if (returnViewsAsTables) {
			if (!tablesOnly) {
				// This recursive call passes only the view types. Inside it, either the views
				// branch or the full-list branch sets its tablesOnly flag, so it never recurses
				// again.
				collectedTables.addAll(collectTables(catalog, schema, name, //
						connection.getTableTypeInfo().getViewType()));
			}
		}
		return collectedTables.getTables();
	}

	/**
	 * Parses the comma-separated name list into entries of type TABLE or VIEW, depending on tab,
	 * and adds those entries to list. It returns true if a "*" entry was present. An empty list
	 * adds nothing and returns false.
	 */
	private boolean addMatchingTables(String tables, TableList list, boolean tab, String cat, String sch)
			throws Exception {

		if (StringUtils.isEmpty(tables)) {
			return false;
		}
		boolean catSch = connection.getBooleanProperty(ConnectionProperty2.SupportsOnlyCatalogOrSchema, false);
		boolean catalogs = connection.getBooleanProperty(ConnectionProperty2.SupportsMultipleCatalogs, false);
		boolean schemas = connection.getBooleanProperty(ConnectionProperty2.SupportsMultipleSchemas, false);
		String psCat = connection.getDefaultCatalog();
		String psSch = connection.getDefaultSchema();

		// The requested catalog or schema is used only when the connection supports more than one
		// of them. Otherwise the connection default applies.
		String qfCat = //
				(catalogs && !StringUtils.isEmpty(cat)) ? cat : psCat;
		String qfSch = //
				(schemas && !StringUtils.isEmpty(sch)) ? sch : psSch;

		boolean filterAll = false;
		Tokenizer tokenizer = new Tokenizer(tables);
		// Commas are consumed and skipped. Each other item is parsed as a possibly qualified name.
		while (!tokenizer.isOpen()) {
			// skip commas
			Token token = tokenizer.getNextItem();
			if (token.matches(",")) {
				tokenizer.getFirstItem();
				continue;
			}
			// parse the next table name and add it to the list
			TableName entity = TokenParser.parse(tokenizer);
			if (entity.getPath().equals("*")) {
				filterAll = true;
				continue;
			}
			String nmeCat = entity.getPrefix();
			String nmeSch = entity.getSuffix();

			// When a connection supports only catalogs or only schemas, the single qualifier is
			// moved into the supported slot and the other slot is cleared.
			if (catSch) {
				if (catalogs) {
					nmeCat = nmeSch;
					nmeSch = null;
				} else if (schemas) {
					nmeCat = null;
				}
			}

			// A qualified name is kept only if its qualifier equals the effective one, or if the
			// effective one is empty. An unqualified name takes the effective catalog and schema.
			if (nmeCat == null || StringUtils.isEmpty(qfCat) || StringUtils.equalsSafe(nmeCat, qfCat)) {
				if (nmeSch == null || StringUtils.isEmpty(qfSch) || StringUtils.equalsSafe(nmeSch, qfSch)) {
					nmeCat = nmeCat == null ? qfCat : nmeCat;
					nmeSch = nmeSch == null ? qfSch : nmeSch;
					String nmeTab = entity.getName();
					// Only the table part is upper-cased here. The catalog and schema are
					// upper-cased later, in the pass over the collected list.
					if (connection.properties.upperCaseIdentifiers) {
						nmeTab = StringUtils.toUpperCase(nmeTab);
					}

					list.add(new EntityMetadata(nmeCat, nmeSch, nmeTab, //
							tab ? "TABLE" : "VIEW", null, null, false, null));
				}
			}
		}
		return filterAll;
	}
}
