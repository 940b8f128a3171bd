package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

public class ODataColumnBuilder extends ODataPayloadBuilder implements Authenticator {
   protected String linkedColumnPrefix = "Linked";
   protected String tableName = "";
   protected String entitySetName = "";
   protected String targetEntitySet = "";
   protected String targetEntityType = "";
   protected List<Parameters> extraColumns = new ArrayList<>();
   protected List<String> usedColumnNames = new ArrayList<>();
   protected Hashtable<String, String> tableHrefs = new Hashtable<>();
   protected Hashtable<String, String> realTableNames = new Hashtable<>();
   protected HashMap columnIndexMap = new HashMap<>();
   private StringBuilder nameBuilder = new StringBuilder();
   private StringBuilder altNameBuilder = new StringBuilder();
   protected boolean navigationPropertiesAsViews = true;
   protected boolean supportsExpand = true;
   protected boolean includeLinkedColumns = true;
   protected boolean inNavigation = false;
   protected boolean includeDerivedColumns = false;
   protected boolean includeNavigationParentColumns = true;
   protected boolean includeNavigationKeys = true;
   private String columnSize = "";
   private String defaultColumnSize = "";
   private boolean omitDescriptions = true;
   // entity name and namespace are only written when the entity set changes
   private String lastEntitySet = "";
   private PrecisionResolver precisionResolver = new PrecisionResolver(null);
   protected boolean useSimpleNames = false;
   private boolean decodeXmlNames = false;
   private boolean supportNativeDataType = false;
   private int minimumColumnSize = 0;
   protected String schemaOverride = null;
   private boolean hasFeedUrl = false;
   protected String[] readOnlyTables = new String[0];
   private boolean reportTimeCheckColumn = false;
   protected boolean customOption = false;
   /** Cleared by ListColumnsCommand after initialize; no reader of the flag is in the tree yet. */
   protected boolean autoDiscover = true;

   @Override
   public String getAuthUrl() {
      return "";
   }

   @Override
   public void configure(ConfigSession session) throws ODataException {
      initialize(session);
      loadMetadata(session);
   }

   public void loadMetadata(ConfigSession session) throws ODataException {
      this.hasFeedUrl = !StringUtils.isNullOrEmpty(this.connection.getString("FeedURL"));
      this.supportNativeDataType = this.connection.getBoolean("SupportNativeDataType", false);
      this.useSimpleNames = this.connection.getBoolean("UseSimpleNames", false);
      this.decodeXmlNames = this.connection.getBoolean("DecodeXMLNames", false);
      this.minimumColumnSize = this.connection.getInt("MinimumColumnSize", 0);
      this.tableName = StringUtils.firstNonEmpty(session.getProperty("tablename"), this.properties.getProperty("tablename"));
      if (StringUtils.isNullOrEmpty(this.entitySetName)) {
         this.entitySetName = this.tableName;
      }

      // The extra columns are reset and the name-to-slot map is installed before any row is
      // buffered.
      this.extraColumns.clear();
      this.initColumnNameMap();
      this.context.getOutput().setReadOnly(true);
      this.context.getOutput().setMap(this.columnIndexMap);
      this.includeNavigationParentColumns = this.connection.getBoolean("IncludeNavigationparentColumns", this.includeNavigationParentColumns);
      this.includeDerivedColumns = this.connection.getBoolean("IncludeDerivedColumns", this.includeDerivedColumns);
      this.includeLinkedColumns = this.connection.getBoolean("IncludeLinkedColumns", this.includeLinkedColumns);
      if (this.connection.getBoolean("StoredProceduresAsViews", false)) {
         this.addStoredProcedureColumns();
      }

      EntityMetadata tableForLinks = null;
      this.navigationPropertiesAsViews = this.useNavigationViews();
      this.supportsExpand = this.connection.getBoolean("SupportsExpand", this.supportsExpand);
      // With a feed URL, only the feed's potential XPath is recorded, and any failure there is
      // ignored. The navigation-table path and the key-detection path are skipped.
      if (this.hasFeedUrl) {
         try {
            String feedUrl = UrlUtils.normalize(this.connection.getString("FeedURL"));
            EntityMetadata[] tables = this.connection
               .listTables(getCatalogName(this.connection, this.properties), getSchemaName(this.connection, this.properties), feedUrl);
            this.properties.setProperty("FeedPotentialXpath", tables[0].getProperty("other:feedpotentialxpath"));
         } catch (Exception ignored) {
         }
      } else if (!StringUtils.isNullOrEmpty(this.tableName) && this.navigationPropertiesAsViews) {
         if (!StringUtils.isNullOrEmpty(getSchemaName(this.connection, this.properties))) {
            tableForLinks = ConfigLoader.loadTableMetadata(
               this.connection,
               getCatalogName(this.connection, this.properties),
               getSchemaName(this.connection, this.properties),
               StringUtils.firstNonEmpty(session.getProperty("tablename"), this.properties.getProperty("tablename")),
               true,
               false
            );
         } else {
            tableForLinks = resolveTableInfo(
               this.connection,
               session,
               this.properties,
               "",
               "",
               StringUtils.firstNonEmpty(session.getProperty("tablename"), this.properties.getProperty("tablename")),
               true
            );
         }

         // A JSON entity set with expand support always includes navigation keys, whatever
         // IncludeNavigationKeys says.
         if (this.supportsExpand && StringUtils.equalsIgnoreCase(resolveContentType(tableForLinks, this.connection), "JSON")) {
            this.includeNavigationKeys = true;
         }
      } else {
         this.includeNavigationKeys = this.connection.getBoolean("IncludeNavigationKeys", this.includeNavigationKeys);
         // Navigation keys stay on only if the first listed table reports JSON content. An empty
         // listing or a failure turns them off.
         if (this.supportsExpand && this.includeNavigationKeys) {
            try {
               EntityMetadata[] tables = this.connection.listTables(getCatalogName(this.connection, this.properties), getSchemaName(this.connection, this.properties), null);
               if (tables.length <= 0) {
                  this.includeNavigationKeys = false;
               } else {
                  this.includeNavigationKeys = StringUtils.equalsIgnoreCase(resolveContentType(tables[0], this.connection), "JSON");
               }
            } catch (Exception e) {
               this.includeNavigationKeys = false;
            }
         }
      }

      this.initTimeCheck();
      MetadataStep builder = new MetadataStep();
      if (!StringUtils.isNullOrEmpty(this.connection.getString("HTTPTestFile"))) {
         this.properties.setProperty("sortFeedURLColumns", "true");
      }

      // tableKind 1 means the requested table is itself a navigation view. In that case the
      // explicit target entity set and type below are ignored.
      int tableKind = 0;
      if (tableForLinks != null
         && (
            StringUtils.equalsIgnoreCase(tableForLinks.getProperty("other:TableKind"), "navigation_set")
               || StringUtils.equalsIgnoreCase(tableForLinks.getProperty("other:TableKind"), "navigation_single")
         )) {
         tableKind = 1;
         String tableHref = tableForLinks.getProperty("other:TableHref");
         String parentHref = tableHref.substring(0, tableHref.lastIndexOf(47));
         parentHref.substring(parentHref.lastIndexOf(47) + 1);
         session.addItem(builder, this.properties);
      } else {
         // The entity set is passed on only when it differs from the table name.
         if (this.tableName != null && !this.tableName.equals(this.entitySetName)) {
            this.properties.setProperty("entityset", this.entitySetName);
         }

         session.addItem(builder, this.properties);
      }

      this.columnSize = this.connection.getString("ColumnSize");
      this.defaultColumnSize = this.connection.getString("DefaultColumnSize");
      if (!StringUtils.isNullOrEmpty(this.tableName)) {
         this.indexTableHrefs();
      }

      // The real-name map translates a table's underlying name to its exposed name. Only differing
      // names are stored, and a listing failure leaves the map empty.
      try {
         EntityMetadata[] entities = this.connection
            .listTables(
               StringUtils.firstNonEmpty(this.context.getString("CatalogName"), getCatalogName(this.connection, this.properties)),
               StringUtils.firstNonEmpty(this.context.getString("SchemaName"), getSchemaName(this.connection, this.properties)),
               null
            );

         for (EntityMetadata p : entities) {
            if (!StringUtils.isNullOrEmpty(p.getProperty("other:TableRealName"))
               && !StringUtils.equalsIgnoreCase(p.getProperty("other:TableRealName"), p.getName())) {
               this.realTableNames.put(p.getProperty("other:TableRealName"), p.getName());
            }
         }
      } catch (Exception ignored) {
      }

      ResultBatch resultModel = builder.build();
      this.markTimeCheckColumns(resultModel);
      // With no target, columns for every navigation target are emitted. With both a type and a
      // set, only that path is emitted. With only a set, only that one navigation property is
      // emitted.
      if (StringUtils.isNullOrEmpty(this.targetEntityType) && StringUtils.isNullOrEmpty(this.targetEntitySet)) {
         this.addNavigationColumns(resultModel, session);
      } else if (tableKind == 0 && !StringUtils.isNullOrEmpty(this.targetEntityType) && !StringUtils.isNullOrEmpty(this.targetEntitySet)) {
         this.addColumnsForPath(resultModel, session, this.targetEntityType, this.targetEntitySet, null);
      } else if (tableKind == 0 && !StringUtils.isNullOrEmpty(this.targetEntitySet)) {
         this.addNavigationColumn(resultModel, session, this.targetEntitySet);
      }

      if (this.navigationPropertiesAsViews) {
         this.addAllColumns(resultModel, session);
      }

      // The detected version is recorded only once, taking the model's count on the first load.
      if (StringUtils.isNullOrEmpty(this.connection.getString("_DetectedODataVersion"))) {
         this.connection.setProperty("_DetectedODataVersion", "" + resultModel.weight);
      }

      builder.finish();
   }

   protected boolean useNavigationViews() {
      // When the correctly spelled key is false or unset, the misspelled key is also checked.
      boolean enabled = this.connection.getBoolean("NavigationPropertiesAsViews", this.navigationPropertiesAsViews);
      if (!enabled) {
         // the misspelled key is accepted as well
         enabled = this.connection.getBoolean("NavigationProperitesAsViews", false);
      }

      return enabled;
   }

   public void markTimeCheckColumns(ResultBatch resultModel) {
      // Only the first parameter of each navigation target is flagged, and only when
      // ReportTimeCheckColumn is enabled.
      if (this.reportTimeCheckColumn && resultModel != null && resultModel.items != null && !resultModel.items.isEmpty()) {
         for (EntityModel entity : resultModel.items) {
            if (entity.entitySets != null && !entity.entitySets.isEmpty()) {
               for (SortableItem prop : entity.entitySets) {
                  if (prop.resolvedType == null || prop.resolvedType.timeCheckColumns == null || prop.resolvedType.timeCheckColumns.isEmpty()) {
                     continue;
                  }

                  ((PropertyDefinition) prop.resolvedType.timeCheckColumns.get(0).property).attributes.put("other:IsTimeCheckColumn", "true");
               }
            }
         }
      }
   }

   private void addStoredProcedureColumns() {
      try {
         for (Procedure procedure : this.connection.getSourceMetadata()
            .getProcedures(getCatalogName(this.connection, this.properties), getSchemaName(this.connection, this.properties), null)) {
            // Only procedures that return a collection and take no complex-type input are exposed
            // as view columns.
            boolean collection = StringUtils.toBoolean(procedure.getProperty("other:returnscollection"), false)
               && !StringUtils.toBoolean(procedure.getProperty("other:containsComplexTypeInput"), false);
            if (collection) {
               for (Parameter2 param : this.connection.getProcedureParameters(getCatalogName(this.connection, this.properties), getSchemaName(this.connection, this.properties), procedure.getName())) {
                  ColumnRecord column = new ColumnRecord();
                  column.name = param.getName();
                  column.tableName = procedure.getName();
                  column.description = param.getDescription();
                  column.type = param.getType();
                  if (!StringUtils.isNullOrEmpty(param.getProperty("other:odataparamtype"))) {
                     column.dataType = param.getProperty("other:odataparamtype");
                  }

                  // Only VARCHAR parameters get a size.
                  if (param.getType() == Types.VARCHAR) {
                     column.size = param.getLength() + "";
                  }

                  column.isNullable = param.isNullable();
                  column.requiredInSelect = StringUtils.toBoolean(param.getComment(), false);
                  column.annotations = new Hashtable<>();

                  for (String s : param.getKeys()) {
                     column.annotations.put(s, param.getProperty(s));
                  }

                  // Mode 1 parameters become filterable inputs whose value is reflected back in
                  // the result.
                  if (param.getMode() == 1) {
                     column.supportsFilter = true;
                     column.reflectValue = true;
                  }

                  this.addColumn(column);
               }
            }
         }
      } catch (Exception e) {
         if (this.connection.getLogger() != null) {
            this.connection.getLogger().log(3, LogCategory.METADATA, StringUtils.describe(e));
         }
      }
   }

   private void indexTableHrefs() throws ODataException {
      try {
         EntityMetadata[] tables = this.connection.listTables(getCatalogName(this.connection, this.properties), getSchemaName(this.connection, this.properties), null);

         for (EntityMetadata p : tables) {
            String tableHref = p.getProperty("other:TableHref");
            if (!StringUtils.isNullOrEmpty(tableHref)) {
               // A trailing slash is removed first, then only the last path segment is kept. For
               // example, "a/b/Orders/" gives "Orders", which then maps to the table name.
               if (tableHref.lastIndexOf(47) == tableHref.length() - 1) {
                  tableHref = tableHref.substring(0, tableHref.length() - 1);
               }

               if (tableHref.lastIndexOf(47) > -1 && tableHref.lastIndexOf(47) != tableHref.length() - 1) {
                  tableHref = tableHref.substring(tableHref.lastIndexOf(47) + 1);
               }

               this.tableHrefs.put(tableHref, p.getName());
            }
         }
      } catch (Exception e) {
         throw ExceptionWrapper.wrap(e);
      }
   }

   protected void addNavigationColumns(ResultBatch resultModel, ConfigSession configSession) throws ODataException {
      if (resultModel != null) {
         for (EntityModel entity : resultModel.items) {
            for (SortableItem prop : entity.entitySets) {
               // The table asked for, or every entity set when none is.
               if (!StringUtils.isNullOrEmpty(this.entitySetName) && !StringUtils.equalsIgnoreCase(prop.name, this.entitySetName)) {
                  continue;
               }

               if (prop.resolvedType != null) {
                  if (this.useEtags) {
                     this.addEtagColumn(prop.resolvedType.name, prop.name, prop.resolvedType.namespace);
                  }

                  this.addDeltaColumnsIfSupported(prop.resolvedType.name, prop.resolvedType.namespace, prop.name);
                  if (this.includeReferenceColumn) {
                     this.addParentReferenceColumn(prop.resolvedType.name, prop.name, prop.resolvedType.namespace);
                  }

                  this.addEntityColumns(resultModel, configSession, prop.name, prop.resolvedType, entity, prop, prop.resolvedType.name);
                  // The inNavigation flag marks derived-type columns. It must be reset after each
                  // call, or later entity columns would become read-only and pseudo columns would
                  // be skipped.
                  this.inNavigation = true;
                  this.addDerivedColumns(resultModel, configSession, prop.name, prop.resolvedType, entity, prop, prop.resolvedType.name);
                  this.inNavigation = false;
                  if (prop.resolvedType.hasStream) {
                     this.addMediaReadLinkColumn(prop.resolvedType.name, prop.name, prop.resolvedType.namespace);
                  }

                  // Name uniqueness is per entity, so the used names are cleared before the next
                  // entity set.
                  this.usedColumnNames.clear();
               }
            }
         }
      }
   }

   private void addColumnsForPath(ResultBatch resultModel, ConfigSession configSession, String name, String navigationPath, SortableItem sortableItem) throws ODataException {
      if (resultModel != null) {
         for (EntityModel entity : resultModel.items) {
            EntityDefinition element = null;
            this.nameBuilder.setLength(0);
            this.nameBuilder.append(entity.namespace).append('.').append(name);
            String targetName = this.nameBuilder.toString();
            if (entity.entityTypes.containsKey(name)) {
               element = entity.entityTypes.get(name);
            } else if (entity.entityTypes.containsKey(targetName)) {
               element = entity.entityTypes.get(targetName);
            }

            if (element != null) {
               if (this.useEtags) {
                  this.addEtagColumn(name, navigationPath, element.namespace);
               }

               this.addDeltaColumnsIfSupported(name, element.namespace, navigationPath);
               this.addEntityColumns(resultModel, configSession, navigationPath, element, entity, sortableItem, element.name);
               this.inNavigation = true;
               this.addDerivedColumns(resultModel, configSession, navigationPath, element, entity, sortableItem, element.name);
               this.inNavigation = false;
               if (element.hasStream) {
                  this.addMediaReadLinkColumn(name, navigationPath, element.namespace);
               }

               this.usedColumnNames.clear();
               // Only the first model table that contains the element is used.
               break;
            }
         }
      }
   }

   private void addNavigationColumn(ResultBatch resultModel, ConfigSession configSession, String navigationPath) throws ODataException {
      if (resultModel != null) {
         for (EntityModel entity : resultModel.items) {
            SortableItem navTarget = null;

            for (SortableItem prop : entity.entitySets) {
               if (StringUtils.equalsIgnoreCase(prop.name, navigationPath)) {
                  navTarget = prop;
                  break;
               }
            }

            if (navTarget != null && navTarget.resolvedType != null) {
               if (this.useEtags) {
                  this.addEtagColumn(navTarget.entityType, navigationPath, navTarget.resolvedType.namespace);
               }

               this.addDeltaColumnsIfSupported(navTarget.entityType, navTarget.resolvedType.namespace, navigationPath);
               this.addEntityColumns(resultModel, configSession, navigationPath, navTarget.resolvedType, entity, navTarget, navTarget.entityType);
               this.inNavigation = true;
               this.addDerivedColumns(resultModel, configSession, navigationPath, navTarget.resolvedType, entity, navTarget, navTarget.entityType);
               this.inNavigation = false;
               if (navTarget.resolvedType != null && navTarget.resolvedType.hasStream) {
                  this.addMediaReadLinkColumn(navTarget.entityType, navigationPath, navTarget.resolvedType.namespace);
               }

               this.usedColumnNames.clear();
               return;
            }
         }
      }
   }

   protected void addEntityColumns(ResultBatch resultModel, ConfigSession configSession, String navigationPath, EntityDefinition entityNode, EntityModel entity, SortableItem navTarget, String entityName) throws ODataException {
      // Base-type columns are emitted before the type's own columns. The self-parent check stops a
      // node that is its own parent from recursing forever.
      if (entityNode.baseEntity != null && entityNode != entityNode.baseEntity) {
         this.addEntityColumns(resultModel, configSession, navigationPath, entityNode.baseEntity, entity, navTarget, entityName);
      }

      this.addColumnsOfType(resultModel, navigationPath, entityNode, entity, navTarget, entityName);
   }

   protected void addDerivedColumns(ResultBatch resultModel, ConfigSession configSession, String name, EntityDefinition elementNode, EntityModel entity, SortableItem navTarget, String entityName) throws ODataException {
      if (this.includeDerivedColumns) {
         if (elementNode.subTypes != null) {
            for (EntityDefinition child : elementNode.subTypes) {
               this.addColumnsOfType(resultModel, name, child, entity, navTarget, entityName);
               this.addDerivedColumns(resultModel, configSession, name, child, entity, navTarget, entityName);
            }
         }
      }
   }

   protected void addColumnsOfType(ResultBatch resultModel, String name, EntityDefinition elementNode, EntityModel entity, SortableItem navTarget, String entityName) throws ODataException {
      List<ColumnRecord> list = new ArrayList<>();

      for (PropertyDefinition propertyDef : elementNode.properties) {
         this.addPropertyColumns(list, resultModel, name, elementNode, propertyDef, "", "", true, this.mapEntityName(this.toShortName(name)), new Hashtable<>(), entityName);
      }

      if (this.includeNavigationKeys) {
         this.addNestedColumns(list, resultModel, name, elementNode, entity, entityName);
      }

      if (this.includeLinkedColumns) {
         for (NavigationProperty navItem : elementNode.navigationProperties) {
            this.addNavigationLinkColumn(list, resultModel, navItem, name, elementNode, navTarget);
         }
      }

      for (ColumnRecord column : list) {
         this.addColumn(column);
      }

      // Pseudo columns are added once per entity and not for each derived type.
      if (!this.inNavigation) {
         this.addPseudoColumns(this.stripSchema(entityName), entity.namespace, name);
      }
   }

   protected void addAllColumns(ResultBatch resultModel, ConfigSession configSession) throws ODataException {
      this.schemaOverride = getSchemaName(this.connection, this.properties);

      for (EntityModel entity : resultModel.items) {
         for (SortableItem navEntity : entity.entitySets) {
            if (navEntity.resolvedType == null) {
               continue;
            }

            for (NavigationProperty navEntityItem : navEntity.resolvedType.navigationProperties) {
               this.nameBuilder.setLength(0);
               this.nameBuilder.append(this.mapEntityName(navEntity.name)).append("_").append(navEntityItem.name);
               String targetName = this.nameBuilder.toString();
               // The view name is "<entity set>_<navigation property>", possibly simplified.
               String isoTxt = this.toShortName(this.useSimpleNames ? StringUtils.simplifyName(targetName) : targetName);
               List<ColumnRecord> columns = new ArrayList<>();
               String expandName = null;
               if (!StringUtils.isNullOrEmpty(navEntityItem.typeNamespace)) {
                  expandName = navEntityItem.typeNamespace;
               } else {
                  expandName = navEntity.resolvedType.namespace;
               }

               EntityDefinition targetNode = this.findTargetEntity(resultModel, navEntityItem, expandName);
               if (targetNode != null) {
                  this.collectComplexColumns(columns, resultModel, navEntity.name, targetNode, null, "", "", true, isoTxt, new Hashtable<>(), targetNode.name);

                  for (PropertyDefinition propertyDef : targetNode.properties) {
                     this.addPropertyColumns(columns, resultModel, navEntity.name, targetNode, propertyDef, "", "", true, isoTxt, new Hashtable<>(), targetNode.name);
                  }

                  if (!navEntity.hidden) {
                     this.addNavigationKeyColumns(resultModel, navEntity.name, targetNode, isoTxt, columns, navEntity.resolvedType);
                  }

                  boolean timeCheckFound = false;

                  // At most one time-check column is kept per view. Every other column that has
                  // annotations is explicitly marked as not a time-check column.
                  for (ColumnRecord newColumn : columns) {
                     if (timeCheckFound || !newColumn.isTimeCheck()) {
                        if (newColumn.annotations != null) {
                           newColumn.annotations.put("other:IsTimeCheckColumn", "false");
                        }
                     } else {
                        timeCheckFound = true;
                     }

                     newColumn.isReadOnly = true;
                     this.onColumnAdded(newColumn);
                     this.addColumn(newColumn);
                  }

                  this.usedColumnNames.clear();
               }
            }
         }
      }
   }

   protected void onColumnAdded(ColumnRecord column) throws ODataException {
   }

   protected void addNavigationKeyColumns(ResultBatch resultModel, String entityName, EntityDefinition targetElement, String isoTxt, List<ColumnRecord> columns, EntityDefinition elementNode) throws ODataException {
      if (elementNode.baseEntity != null) {
         this.addNavigationKeyColumns(resultModel, entityName, targetElement, isoTxt, columns, elementNode.baseEntity);
      }

      for (PropertyDefinition p : elementNode.properties) {
         ColumnRecord column = this.createColumn(resultModel, entityName, targetElement, p, "", "", isoTxt, targetElement.name);
         // Parent keys are included as updatable, bracket-addressed columns named "<set>_<key>".
         // Non-key parent properties are included only with expand and parent-column support.
         if (column.isKey) {
            column.isUpdatable = true;
            column.parentEntitySet = entityName;
            this.nameBuilder.setLength(0);
            this.nameBuilder.append(entityName).append('_').append(column.columnName);
            column.name = this.toIsoDateTime(this.toText(this.nameBuilder));
            this.nameBuilder.setLength(0);
            this.nameBuilder.append('[').append(entityName).append(']').append('.').append('[').append(column.columnName).append(']');
            column.expression = this.toText(this.nameBuilder);
            this.copyAnnotations(column, p.attributes);
            this.insertColumn(column, columns);
         } else if (this.supportsExpand && this.includeNavigationParentColumns) {
            column.isUpdatable = false;
            column.odataColumnType = "NAVIGATIONPARENTCOLUMN";
            column.parentEntitySet = entityName;
            this.nameBuilder.setLength(0);
            this.nameBuilder.append(entityName).append('_').append(column.columnName);
            column.name = this.toIsoDateTime(this.toText(this.nameBuilder));
            if (!column.isCollection) {
               column.isCollection = p.complexType != null && !(p.complexType instanceof EdmInt32Type);
            }

            this.copyAnnotations(column, p.attributes);
            this.insertColumn(column, columns);
         }
      }
   }

   private void copyAnnotations(ColumnRecord column, Hashtable<String, String> annotations) {
      Enumeration<String> keys = annotations.keys();

      while (keys.hasMoreElements()) {
         if (column.annotations == null) {
            column.annotations = new Hashtable<>();
         }

         String key = keys.nextElement();
         column.annotations.put(key, annotations.get(key));
      }
   }

   protected void addNestedColumns(List<ColumnRecord> list, ResultBatch resultModel, String name, EntityDefinition elementNode, EntityModel entity, String entityName) throws ODataException {
      StringBuilder builder = new StringBuilder();

      for (NavigationProperty navItem : elementNode.navigationProperties) {
         EntityDefinition target = null;
         if (!navItem.isCollection) {
            if (target == null) {
               if (!StringUtils.isNullOrEmpty(navItem.typeNamespace)) {
                  target = findMatchingMapping(resultModel.items, navItem.typeNamespace + '.' + navItem.type);
               }

               if (target == null) {
                  target = findMatchingMapping(resultModel.items, navItem.type);
               }
            }

            if (target != null) {
               this.addNavigationKeys(list, target, navItem, this.findNavigationTarget(resultModel, navItem, elementNode.namespace), builder, name, elementNode.propertyMap);
            }
         }
      }
   }

   protected void addNavigationKeys(List<ColumnRecord> columns, EntityDefinition targetElement, NavigationProperty navItem, SortableItem navTarget, StringBuilder builder, String entitySet, TreeMap<String, PropertyDefinition> existingProperties) {
      if (targetElement.baseEntity != null) {
         this.addNavigationKeys(columns, targetElement.baseEntity, navItem, navTarget, builder, entitySet, existingProperties);
      }

      for (int index = 0; targetElement != null && index < targetElement.properties.size(); index++) {
         PropertyDefinition pd = targetElement.properties.get(index);
         if (pd.isKey) {
            ColumnRecord newColumn = new ColumnRecord();
            newColumn.columnName = pd.name;
            newColumn.name = navItem.name + '_' + pd.name;
            // A navigation key name that collides with an existing property gets a
            // "NavigationKey_" prefix.
            if (existingProperties.containsKey(newColumn.name)) {
               newColumn.name = "NavigationKey_" + newColumn.name;
            }

            newColumn.tableName = this.mapEntityName(this.toShortName(entitySet));
            newColumn.isUpdatable = false;
            newColumn.isKey = false;
            newColumn.isNullable = true;
            newColumn.entitySet = entitySet;
            newColumn.isCollection = false;
            newColumn.isReadOnly = true;
            newColumn.dataType = pd.type;
            newColumn.type = TypeMapper2.toSqlType(pd.type, this.enableUuid);
            if (navTarget != null) {
               builder.setLength(0);
               builder.append("[").append(navTarget.name).append("].[").append(pd.name).append("]");
               newColumn.expression = this.toText(builder);
            }

            newColumn.description = null;
            newColumn.size = this.resolveColumnSize(newColumn.dataType, this.columnSize, this.defaultColumnSize, targetElement, pd);
            newColumn.isRequired = false;
            newColumn.precision = pd.precision;
            newColumn.scale = pd.scale;
            newColumn.entityName = this.stripSchema(targetElement.name);
            newColumn.sourceName = targetElement.namespace;
            newColumn.isSortable = pd.sortable;
            newColumn.navigationPath = navItem.name;
            newColumn.isNavigation = true;
            if (navTarget != null) {
               newColumn.navigationTarget = navTarget.name;
            }

            newColumn.navigationRefTable = newColumn.navigationTarget;
            newColumn.navigationIsCollection = "false";
            newColumn.supportsSelect = true;
            newColumn.supportsOrderBy = true;
            newColumn.supportsFilter = true;
            newColumn.odataColumnType = "NAVIGATIONKEY";
            columns.add(newColumn);
         }
      }
   }

   protected void collectComplexColumns(
      List<ColumnRecord> columns,
      ResultBatch resultModel,
      String entitySet,
      EntityDefinition elementNode,
      PropertyDefinition property,
      String namePrefix,
      String typePrefix,
      boolean expandComplex,
      String viewName,
      Hashtable<String, Boolean> visitedTypes,
      String entityName
   ) throws ODataException {
      if (elementNode.baseEntity != null && elementNode != elementNode.baseEntity) {
         this.collectComplexColumns(columns, resultModel, entitySet, elementNode.baseEntity, null, "", "", expandComplex, viewName, visitedTypes, entityName);

         for (PropertyDefinition parentProperty : elementNode.baseEntity.properties) {
            this.addPropertyColumns(columns, resultModel, entitySet, elementNode.baseEntity, parentProperty, "", "", expandComplex, viewName, visitedTypes, entityName);
         }
      }
   }

   public void addPropertyColumns(
      List<ColumnRecord> columns,
      ResultBatch resultModel,
      String entitySet,
      EntityDefinition elementNode,
      PropertyDefinition property,
      String namePrefix,
      String typePrefix,
      boolean expandComplex,
      String viewName,
      Hashtable<String, Boolean> visitedTypes,
      String entityName
   ) throws ODataException {
      // Properties with a non-enumeration type object are complex types and are flattened into
      // their child properties. Collections and enumerations, as well as plain properties, become
      // a single column.
      if (property.complexType != null && !property.isCollection && !(property.complexType instanceof EdmInt32Type)) {
         this.nameBuilder.setLength(0);
         this.nameBuilder.append(property.complexType.namespace).append('.').append(property.complexType.name);
         String curType = this.toText(this.nameBuilder);
         // each complex type is expanded only once per path
         if (expandComplex && !visitedTypes.containsKey(curType)) {
            visitedTypes.put(curType, true);
            if (property.complexType.properties.size() > 0) {
               for (PropertyDefinition child : property.complexType.properties) {
                  this.nameBuilder.setLength(0);
                  // The child name is prefixed with the parent path and a dot. For example,
                  // Address then City gives "Address.City" as the internal column name, and
                  // createColumn turns the dots into underscores for the visible name.
                  this.nameBuilder.append(namePrefix).append(property.name).append('.');
                  String newName = this.toText(this.nameBuilder);
                  this.nameBuilder.setLength(0);
                  this.nameBuilder.append(typePrefix).append(property.type).append('|');
                  String newEntity = this.toText(this.nameBuilder);
                  // A nullable complex parent forces every child to be nullable. A child that was
                  // originally non-nullable records that fact in the "other:truenullable"
                  // annotation. This mutates the shared type definition.
                  if (property.nullable) {
                     if (!child.nullable) {
                        child.attributes.put("other:truenullable", "false");
                     }

                     child.nullable = true;
                  }

                  this.addPropertyColumns(columns, resultModel, entitySet, elementNode, child, newName, newEntity, expandComplex, viewName, visitedTypes, entityName);
               }
            } else if (property.complexType.isOpenType) {
               this.nameBuilder.setLength(0);
               this.nameBuilder.append(namePrefix).append(property.name);
               String newname = this.toText(this.nameBuilder);
               this.nameBuilder.setLength(0);
               this.nameBuilder.append(typePrefix).append(property.type).append('|');
               String newentity = this.toText(this.nameBuilder);
               PropertyDefinition openProperty = new PropertyDefinition();
               // The synthetic property has no type and isCollection set, so the recursive call
               // takes the plain-column branch rather than expanding again.
               openProperty.isCollection = true;
               this.addPropertyColumns(columns, resultModel, entitySet, elementNode, openProperty, newname, newentity, expandComplex, viewName, visitedTypes, entityName);
            }
         }
      } else {
         ColumnRecord col = this.createColumn(resultModel, entitySet, elementNode, property, namePrefix, typePrefix, viewName, entityName);
         this.copyAnnotations(col, property.attributes);
         this.onColumnReady(col);
         this.insertColumn(col, columns);
      }
   }

   protected void onColumnReady(ColumnRecord column) {
   }

   /**
    * Updatable columns, which are keys, are moved ahead of the first non-updatable column. Among
    * updatable columns, those with a parent entity set go before those without. If no such
    * position exists, the column is appended. Non-updatable columns are always appended.
    */
   private void insertColumn(ColumnRecord newColumn, List<ColumnRecord> collection) {
      if (newColumn.isUpdatable && collection.size() > 0) {
         int sizeBefore = collection.size();

         for (int x = 0; x < collection.size(); x++) {
            ColumnRecord item = collection.get(x);
            if (!item.isUpdatable) {
               collection.add(x, newColumn);
               break;
            }

            if (!StringUtils.isNullOrEmpty(newColumn.parentEntitySet) && StringUtils.isNullOrEmpty(item.parentEntitySet)) {
               collection.add(x, newColumn);
               break;
            }
         }

         // No insertion happened inside the loop, so the new column goes at the end.
         if (sizeBefore == collection.size()) {
            collection.add(newColumn);
         }
      } else {
         collection.add(newColumn);
      }
   }

   private String toText(StringBuilder builder) {
      return TextUtils.toText(builder);
   }

   protected ColumnRecord createColumn(ResultBatch resultModel, String entitySet, EntityDefinition childNode, PropertyDefinition propDef, String namePrefix, String typePrefix, String viewName, String entityName) throws ODataException {
      ColumnRecord newColumn = new ColumnRecord();
      this.nameBuilder.setLength(0);
      this.nameBuilder.append(namePrefix).append(propDef.name);
      newColumn.columnName = this.toText(this.nameBuilder);
      this.nameBuilder.setLength(0);
      // The visible name replaces dots in the prefix with underscores, while columnName keeps the
      // dotted path: "Address.City" becomes "Address_City".
      this.nameBuilder.append(this.toShortName(namePrefix.indexOf(46) > -1 ? namePrefix.replace(".", "_") : namePrefix)).append(propDef.name);
      newColumn.name = this.toIsoDateTime(this.toText(this.nameBuilder));
      newColumn.tableName = viewName;
      newColumn.isUpdatable = propDef.isKey;
      newColumn.isKey = propDef.isKey;
      newColumn.isNullable = propDef.nullable;
      newColumn.entitySet = entitySet;
      newColumn.isCollection = propDef.isCollection;
      newColumn.type = TypeMapper2.toSqlType(propDef.type, this.enableUuid);
      newColumn.description = null;
      if (StringUtils.equalsIgnoreCase(propDef.type, "Edm.Stream")) {
         newColumn.isReadOnly = true;
         newColumn.description = "This field can not be updated directly.";
         newColumn.supportsSelect = true;
         newColumn.supportsOrderBy = false;
         newColumn.supportsFilter = false;
      }

      // An EdmInt32Type marks an enumeration. A type name without an "Edm." part gets
      // ".Edm.String" appended, so resolveColumnSize and the string checks in addColumn treat it
      // as a string.
      if (propDef.complexType != null && propDef.complexType instanceof EdmInt32Type) {
         this.nameBuilder.setLength(0);
         this.nameBuilder.append(typePrefix)
            .append(propDef.type)
            .append(propDef.type.indexOf("Edm.") == -1 ? ".Edm.String" : "");
         newColumn.dataType = this.toText(this.nameBuilder);
      } else {
         this.nameBuilder.setLength(0);
         this.nameBuilder.append(typePrefix).append(propDef.type);
         newColumn.dataType = this.toText(this.nameBuilder);
      }

      // Collection columns are reported with the string SQL type, whatever their element type.
      if (propDef.isCollection) {
         newColumn.type = TypeMapper2.toSqlType("Edm.String", false);
      }

      newColumn.isNavigation = false;
      newColumn.size = this.resolveColumnSize(newColumn.dataType, this.columnSize, this.defaultColumnSize, childNode, propDef);
      newColumn.isRequired = propDef.required;
      newColumn.precision = propDef.precision;
      newColumn.scale = propDef.scale;
      newColumn.entityName = !StringUtils.isNullOrEmpty(entityName) ? this.stripSchema(entityName) : this.stripSchema(childNode.name);
      newColumn.sourceName = childNode.namespace;
      newColumn.isSortable = propDef.sortable;
      if (propDef.complexType != null && propDef.complexType instanceof EdmInt32Type) {
         newColumn.isEnumeration = true;
      }

      // Navigation and reference annotations are looked up only for top-level properties.
      // Flattened complex children, which have a non-empty prefix, skip this lookup.
      if (StringUtils.isNullOrEmpty(namePrefix)) {
         this.nameBuilder.setLength(0);
         this.nameBuilder.append(newColumn.columnName).append(".").append(newColumn.name);
         String targetColumn = this.toText(this.nameBuilder);
         Vector item = childNode.referentialConstraints.get(targetColumn);

         for (int index = 0; item != null && index < item.size(); index++) {
            ParseState3 state3 = (ParseState3)item.get(index);
            NavigationProperty navItem = state3.navigationProperty;
            if (!StringUtils.isNullOrEmpty(state3.principalProperty)) {
               AssociationInfo association = (AssociationInfo) state3.schema;
               String targetTable = null;
               String matchingRole = null;

               for (AssociationEnd end : association.ends) {
                  if (end.role.equals(state3.principalRole)) {
                     matchingRole = end.type;
                     break;
                  }
               }

               for (int tableIndex = 0; tableIndex < resultModel.items.size() && matchingRole != null; tableIndex++) {
                  if (resultModel.items.get(tableIndex).entitySetsByType.containsKey(matchingRole)) {
                     targetTable = resultModel.items.get(tableIndex).entitySetsByType.get(matchingRole).name;
                     break;
                  }
               }

               if (targetTable != null && !targetTable.equals(newColumn.entitySet)) {
                  this.nameBuilder.setLength(0);
                  this.nameBuilder.append("[").append(targetTable).append("].[").append(state3.principalProperty).append("]");
                  newColumn.expression = this.toText(this.nameBuilder);
                  // When a column already has a navigation path, each further hop is appended
                  // comma-separated. navigationPath, navigationTarget and navigationIsCollection
                  // stay parallel lists, for example "A,B" / "T1,T2" / "false,true".
                  if (newColumn.navigationPath.length() > 0) {
                     this.nameBuilder.setLength(0);
                     this.nameBuilder.append(newColumn.navigationPath).append(',').append(navItem.name);
                     newColumn.navigationPath = this.nameBuilder.toString();
                     this.nameBuilder.setLength(0);
                     this.nameBuilder.append(newColumn.navigationTarget).append(',').append(targetTable);
                     newColumn.navigationTarget = this.nameBuilder.toString();
                     this.nameBuilder.setLength(0);
                     this.nameBuilder.append(newColumn.navigationIsCollection).append(',').append(navItem.isCollection);
                     newColumn.navigationIsCollection = this.toText(this.nameBuilder);
                  } else {
                     newColumn.navigationPath = navItem.name;
                     newColumn.navigationTarget = targetTable;
                     newColumn.navigationIsCollection = navItem.isCollection ? "true" : "false";
                  }
               }
            }
         }

         Vector columnItems = childNode.referentialConstraints.get(newColumn.columnName);

         for (int index = 0; columnItems != null && index < columnItems.size(); index++) {
            ParseState3 state3 = (ParseState3)columnItems.get(index);
            if (!StringUtils.isNullOrEmpty(state3.property)) {
               NavigationProperty navigation = state3.navigationProperty;
               SortableItem targetEntity = this.findNavigationTarget(resultModel, navigation, childNode.namespace);
               if (targetEntity != null) {
                  // The bracketed expression is set only when exactly one annotation targets this
                  // column, so an ambiguous mapping produces no expression.
                  if (columnItems.size() == 1) {
                     this.nameBuilder.setLength(0);
                     this.nameBuilder.append("[").append(targetEntity.name).append("].[").append(state3.referencedProperty).append("]");
                     newColumn.expression = this.toText(this.nameBuilder);
                  }

                  if (newColumn.navigationPath.length() > 0) {
                     this.nameBuilder.setLength(0);
                     this.nameBuilder.append(newColumn.navigationPath).append(',').append(navigation.name);
                     newColumn.navigationPath = this.nameBuilder.toString();
                     this.nameBuilder.setLength(0);
                     this.nameBuilder.append(newColumn.navigationTarget).append(',').append(targetEntity.name);
                     newColumn.navigationTarget = this.nameBuilder.toString();
                     this.nameBuilder.setLength(0);
                     this.nameBuilder.append(newColumn.navigationIsCollection).append(',').append(navigation.isCollection);
                     newColumn.navigationIsCollection = this.toText(this.nameBuilder);
                  } else {
                     newColumn.navigationPath = navigation.name;
                     newColumn.navigationTarget = targetEntity.name;
                     newColumn.navigationIsCollection = navigation.isCollection ? "true" : "false";
                  }
               }
            }
         }
      }

      // Columns produced while walking derived types are read-only and cannot be selected, ordered
      // or filtered.
      if (this.inNavigation) {
         newColumn.isReadOnly = true;
         if (newColumn.annotations == null) {
            newColumn.annotations = new Hashtable<>();
         }

         newColumn.supportsSelect = false;
         newColumn.supportsOrderBy = false;
         newColumn.supportsFilter = false;
      }

      if (!StringUtils.isNullOrEmpty(childNode.attributes.get("OpenType"))) {
         if (newColumn.annotations == null) {
            newColumn.annotations = new Hashtable<>();
         }

         newColumn.annotations.put("other:opentype", childNode.attributes.get("OpenType"));
      }

      return newColumn;
   }

   public void addNavigationLinkColumn(List<ColumnRecord> columns, ResultBatch resultModel, NavigationProperty navItem, String entitySet, EntityDefinition elementNode, SortableItem navTarget) {
      ColumnRecord newColumn = new ColumnRecord();
      newColumn.columnName = navItem.name;
      newColumn.tableName = this.mapEntityName(this.toShortName(entitySet));
      this.nameBuilder.setLength(0);
      this.nameBuilder.append(this.linkedColumnPrefix).append(navItem.name);
      newColumn.name = this.toIsoDateTime(this.toShortName(this.nameBuilder.toString()));
      newColumn.isUpdatable = false;
      newColumn.isNullable = navItem.nullable;
      newColumn.entitySet = entitySet;
      newColumn.isNavigation = true;
      newColumn.navigationIsCollection = navItem.isCollection ? "true" : "false";
      newColumn.dataType = navItem.type;
      newColumn.type = Types.VARCHAR;
      newColumn.description = null;
      newColumn.size = "5000";
      newColumn.navigationTarget = navTarget != null ? navTarget.name : null;
      newColumn.odataColumnType = "LINKEDCOLUMN";
      boolean targetResolved = false;
      // The target comes from the navigation item first, then from the navigation target's map,
      // and finally from a model-wide type lookup.
      if (StringUtils.isNullOrEmpty(newColumn.navigationTarget) && navTarget != null && navTarget.navigationBindings.containsKey(navItem.name)) {
         newColumn.navigationTarget = navTarget.navigationBindings.get(navItem.name);
         if (!StringUtils.isNullOrEmpty(newColumn.navigationTarget)) {
            targetResolved = true;
         }
      }

      newColumn.entityName = this.stripSchema(elementNode.name);
      newColumn.sourceName = elementNode.namespace;
      newColumn.isCollection = navItem.isCollection;
      if (StringUtils.isNullOrEmpty(newColumn.navigationTarget) || !targetResolved) {
         SortableItem found = this.findNavigationTarget(resultModel, navItem, newColumn.sourceName);
         if (found != null) {
            newColumn.navigationTarget = found.name;
            targetResolved = true;
         }
      }

      // navigationRefTable is set only when a target was actually resolved here. A target taken
      // from the navigation item alone leaves it empty, so addColumn writes "NOTEXPOSED" in slot
      // 22.
      if (!StringUtils.isNullOrEmpty(newColumn.navigationTarget) && targetResolved) {
         newColumn.navigationRefTable = newColumn.navigationTarget;
      }

      newColumn.supportsSelect = false;
      newColumn.supportsOrderBy = false;
      newColumn.supportsFilter = false;
      if (this.inNavigation) {
         newColumn.isHidden = true;
      }

      columns.add(newColumn);
   }

   private SortableItem findNavigationTarget(ResultBatch resultModel, NavigationProperty navigationProperty, String namespace) {
      SortableItem result = null;
      if (result == null && !StringUtils.isNullOrEmpty(navigationProperty.type)) {
         String typeName = navigationProperty.type;
         // A qualified type name overrides the namespace that was passed in. For example,
         // "Ns.Sub.Order" gives the namespace "Ns.Sub" and the type "Order".
         if (navigationProperty.type.indexOf(46) > 0) {
            namespace = typeName.substring(0, typeName.lastIndexOf(46));
            typeName = typeName.substring(typeName.lastIndexOf(46) + 1);
         }

         for (EntityModel p : resultModel.items) {
            // Tables whose prefix or suffix matches the namespace are searched by bare name, then
            // by prefix, then by suffix. Other tables need an exact "namespace.type" key.
            if (!p.namespace.equals(namespace) && !p.alias.equals(namespace)) {
               this.nameBuilder.setLength(0);
               this.nameBuilder.append(namespace).append('.').append(typeName);
               String matchName = this.toText(this.nameBuilder);
               if (p.entitySetsByType.containsKey(matchName)) {
                  result = p.entitySetsByType.get(matchName);
               }
            } else {
               this.nameBuilder.setLength(0);
               this.nameBuilder.append(p.namespace).append('.').append(typeName);
               String key;
               if (p.entitySetsByType.containsKey(typeName)) {
                  result = p.entitySetsByType.get(typeName);
               } else if (p.entitySetsByType.containsKey(key = this.toText(this.nameBuilder))) {
                  result = p.entitySetsByType.get(key);
               } else {
                  this.nameBuilder.setLength(0);
                  this.nameBuilder.append(p.alias).append('.').append(typeName);
                  if (p.entitySetsByType.containsKey(key = this.toText(this.nameBuilder))) {
                     result = p.entitySetsByType.get(key);
                  }
               }
            }

            if (result != null) {
               break;
            }
         }
      }

      return result;
   }

   private EntityDefinition findTargetEntity(ResultBatch resultModel, NavigationProperty navigation, String namespace) {
      EntityDefinition result = null;
      if (!StringUtils.isNullOrEmpty(navigation.type)) {
         String typeName = navigation.type;
         if (navigation.type.indexOf(46) > 0) {
            namespace = typeName.substring(0, typeName.lastIndexOf(46));
            typeName = typeName.substring(typeName.lastIndexOf(46) + 1);
         }

         for (EntityModel p : resultModel.items) {
            if (p.namespace.equals(namespace) || p.alias.equals(namespace)) {
               String key = null;
               this.nameBuilder.setLength(0);
               this.nameBuilder.append(namespace).append('.').append(navigation.type);
               this.altNameBuilder.setLength(0);
               this.altNameBuilder.append(p.namespace).append('.').append(typeName);
               if (p.entityTypes.containsKey(navigation.type)) {
                  return p.entityTypes.get(navigation.type);
               }

               if (p.entityTypes.containsKey(key = this.toText(this.nameBuilder))) {
                  return p.entityTypes.get(key);
               }

               if (p.entityTypes.containsKey(key = this.toText(this.altNameBuilder))) {
                  return p.entityTypes.get(key);
               }

               this.nameBuilder.setLength(0);
               this.nameBuilder.append(p.alias).append('.').append(typeName);
               if (p.entityTypes.containsKey(key = this.toText(this.nameBuilder))) {
                  return p.entityTypes.get(key);
               }
            }
         }
      }

      return result;
   }

   /**
    * Everything up to and including the first dot is removed. For example, "A.B.C" gives "B.C". A
    * leading dot is kept.
    */
   private String stripSchema(String name) {
      if (name.indexOf(46) > 0) {
         return name.substring(name.indexOf(46) + 1);
      }

      return name;
   }

   protected void addEtagColumn(String name, String navigationPath, String sourceName) throws ODataException {
      ColumnRecord newCol = new ColumnRecord();
      newCol.columnName = "CData.Etag";
      newCol.name = "Etag";
      newCol.type = Types.VARCHAR;
      newCol.dataType = "Edm.String";
      newCol.isReadOnly = true;
      newCol.supportsFilter = false;
      newCol.description = this.descriptionOrNull("The Etag of the Entity.");
      newCol.supportsOrderBy = false;
      newCol.entityName = this.stripSchema(name);
      newCol.entitySet = navigationPath;
      newCol.tableName = this.mapEntityName(navigationPath);
      newCol.sourceName = sourceName;
      newCol.annotations = new Hashtable<>();
      newCol.annotations.put("IsStandardColumn", "true");
      this.usedColumnNames.add("etag");
      this.addColumn(newCol);
   }

   protected void addParentReferenceColumn(String name, String navigationPath, String sourceName) throws ODataException {
      ColumnRecord newCol = new ColumnRecord();
      newCol.columnName = "CData.ParentReference";
      newCol.name = "ParentReference";
      newCol.type = Types.VARCHAR;
      newCol.dataType = "Edm.String";
      newCol.isReadOnly = true;
      newCol.description = this.descriptionOrNull("Reference column (Input Only) for bulk inserts.");
      newCol.supportsOrderBy = false;
      newCol.entityName = this.stripSchema(name);
      newCol.entitySet = navigationPath;
      newCol.tableName = this.mapEntityName(navigationPath);
      newCol.sourceName = sourceName;
      newCol.odataColumnType = "REFERENCECOLUMN";
      newCol.annotations = new Hashtable<>();
      newCol.annotations.put("IsStandardColumn", "true");
      this.usedColumnNames.add("parentreference");
      this.addColumn(newCol);
   }

   private void addMediaReadLinkColumn(String value, String name, String entity) throws ODataException {
      ColumnRecord newCol = new ColumnRecord();
      newCol.columnName = "odata.mediareadlink";
      newCol.name = "MediaReadLink";
      newCol.type = Types.VARCHAR;
      newCol.dataType = "Edm.Stream";
      newCol.isReadOnly = true;
      newCol.supportsFilter = false;
      newCol.supportsOrderBy = false;
      newCol.supportsSelect = false;
      newCol.description = this.descriptionOrNull(
         "This column provides the resource link for this MediaEntity. The link can be consumed through the RequestRawValue stored procedure!"
      );
      newCol.entityName = this.stripSchema(value);
      newCol.entitySet = name;
      newCol.tableName = this.mapEntityName(name);
      newCol.sourceName = entity;
      newCol.annotations = new Hashtable<>();
      newCol.annotations.put("IsStandardColumn", "true");
      this.usedColumnNames.add("mediareadlink");
      this.addColumn(newCol);
   }

   /**
    * Precedence runs as follows: the ColumnSize connection override, then a numeric size from the
    * metadata, then fixed sizes for time (60) and Guid (36), then DefaultColumnSize. String sizes
    * are then raised to MinimumColumnSize. For example, a size of 50 with a minimum of 255 gives
    * 255.
    */
   protected String resolveColumnSize(String dataType, String columnSizeOverride, String defaultColumnSize, EntityDefinition elementNode, PropertyDefinition propDef) {
      String columnSize = propDef.maxLength;
      String def = StringUtils.isNullOrEmpty(defaultColumnSize) ? "" : defaultColumnSize;
      if (!StringUtils.isNullOrEmpty(columnSizeOverride)) {
         def = columnSizeOverride;
      } else if (!StringUtils.isNullOrEmpty(columnSize) && StringUtils.isNumeric(columnSize)) {
         def = columnSize;
      } else if (dataType.endsWith("Edm.Time") || dataType.endsWith("Edm.TimeOfDay")) {
         def = "60";
      } else if (dataType.endsWith("Edm.Guid")) {
         def = "36";
      }

      if (dataType.endsWith("Edm.String") && !StringUtils.isNullOrEmpty(def)) {
         try {
            // A non-numeric size parses as 0, so it is replaced by the minimum whenever the
            // minimum is positive.
            if (StringUtils.parseInt(def, 0) < this.minimumColumnSize) {
               def = String.valueOf(this.minimumColumnSize);
            }
         } catch (Exception e) {
            if (this.connection.getLogger() != null) {
               this.connection.getLogger().log(3, LogCategory.METADATA, "Could not configure minimum value for column size.");
            }
         }
      }

      return def;
   }

   protected void addPseudoColumns(String entityName, String namespace, String entitySet) throws ODataException {
      String pseudoColumns = this.connection.getString("pseudocolumns");
      if (!StringUtils.isNullOrEmpty(pseudoColumns)) {
         // Pseudo columns are added only when the pseudocolumns setting contains "*". A name
         // already used by a real column suppresses the pseudo column of the same name.
         if (pseudoColumns.contains("*")) {
            if (!this.usedColumnNames.contains("filter")) {
               ColumnRecord filterColumn = this.createCDataColumn("Filter", entityName, namespace);
               filterColumn.description = this.descriptionOrNull(
                  "An optional custom filter that can be used instead of the one generated from the Query. Only used when selecting data."
               );
               filterColumn.isPseudoColumn = true;
               filterColumn.entitySet = entitySet;
               filterColumn.tableName = this.mapEntityName(entitySet);
               filterColumn.annotations = new Hashtable<>();
               filterColumn.annotations.put("IsStandardColumn", "true");
               this.addColumn(filterColumn);
               this.usedColumnNames.add(filterColumn.name.toLowerCase());
            }

            if (!this.usedColumnNames.contains("directurl")) {
               ColumnRecord directUrlColumn = this.createCDataColumn("DirectURL", entityName, namespace);
               directUrlColumn.description = this.descriptionOrNull(
                  "A direct URL to get data from. Overrides all other inputs and gets data from this URL during a SELECT."
               );
               directUrlColumn.isPseudoColumn = true;
               directUrlColumn.entitySet = entitySet;
               directUrlColumn.tableName = this.mapEntityName(entitySet);
               directUrlColumn.annotations = new Hashtable<>();
               directUrlColumn.annotations.put("IsStandardColumn", "true");
               this.addColumn(directUrlColumn);
               this.usedColumnNames.add(directUrlColumn.name.toLowerCase());
            }

            if (!this.usedColumnNames.contains("httpmethod")) {
               ColumnRecord httpMethodColumn = this.createCDataColumn("HTTPMethod", entityName, namespace);
               httpMethodColumn.description = this.descriptionOrNull(
                  "The http method to use when executing this request. It is an override for unique circumstances and should not normally need to be set."
               );
               httpMethodColumn.isPseudoColumn = true;
               httpMethodColumn.entitySet = entitySet;
               httpMethodColumn.tableName = this.mapEntityName(entitySet);
               httpMethodColumn.annotations = new Hashtable<>();
               httpMethodColumn.annotations.put("IsStandardColumn", "true");
               this.addColumn(httpMethodColumn);
               this.usedColumnNames.add(httpMethodColumn.name.toLowerCase());
            }

            if (!this.usedColumnNames.contains("urltype")) {
               ColumnRecord urlTypeColumn = this.createCDataColumn("URLType", entityName, namespace);
               urlTypeColumn.description = this.descriptionOrNull(
                  "The type of url being submitted when specifying the directurl. In general this should never be specified."
               );
               urlTypeColumn.isPseudoColumn = true;
               urlTypeColumn.entitySet = entitySet;
               urlTypeColumn.tableName = this.mapEntityName(entitySet);
               urlTypeColumn.annotations = new Hashtable<>();
               urlTypeColumn.annotations.put("IsStandardColumn", "true");
               this.addColumn(urlTypeColumn);
               this.usedColumnNames.add(urlTypeColumn.name.toLowerCase());
            }
         }
      }
   }

   protected void addDeltaColumnsIfSupported(String entityName, String namespace, String entitySet) throws ODataException {
      // Delta columns are added only when the writer is enabled and supports the mapped entity
      // set.
      if (this.writer.isEnabled()) {
         if (this.writer.supports(this.mapEntityName(entitySet))) {
            this.addDeltaColumns(entityName, namespace, entitySet);
         }
      }
   }

   protected void addDeltaColumns(String entityName, String namespace, String entitySet) throws ODataException {
      String viewName = this.mapEntityName(entitySet);
      String varcharSize = StringUtils.intToString(this.connection.getTypeMapper().getSize(Types.VARCHAR));
      String booleanSize = StringUtils.intToString(this.connection.getTypeMapper().getSize(Types.BOOLEAN));
      this.addDeltaColumn(entityName, namespace, viewName, "DeltaToken", Types.VARCHAR, varcharSize, "$deltaToken", true, "Filter to specify the delta token. Used to fetch changes since the generation of the specified delta token.");
      this.addDeltaColumn(
         entityName,
         namespace,
         viewName,
         "NextDeltaToken",
         Types.VARCHAR,
         varcharSize,
         "@odata.deltaLink",
         false,
         "Delta token generated after querying a resource. Use as input to DeltaToken to fetch subsequent changes."
      );
      this.addDeltaColumn(
         entityName, namespace, viewName, "DeltaIsDeleted", Types.BOOLEAN, booleanSize, "", false, "Indicates whether the record was deleted when fetching changes for a specified delta token."
      );
   }

   private void addDeltaColumn(String entityName, String namespace, String viewName, String columnName, int dataType, String size, String internalName, boolean filterable, String description) throws ODataException {
      ColumnRecord newCol = new ColumnRecord();
      newCol.name = columnName;
      newCol.entityName = entityName;
      newCol.sourceName = namespace;
      newCol.tableName = viewName;
      newCol.type = dataType;
      newCol.dataType = dataType == Types.BOOLEAN ? "Edm.Boolean" : "Edm.String";
      newCol.size = size;
      newCol.description = description;
      newCol.columnName = internalName;
      newCol.isUpdatable = false;
      newCol.isRequired = false;
      newCol.isReadOnly = true;
      newCol.isKey = false;
      newCol.supportsSelect = false;
      newCol.supportsOrderBy = false;
      newCol.supportsFilter = filterable;
      newCol.requiredInSelect = false;
      newCol.reflectValue = filterable;
      // Only the filterable DeltaToken input is a reflected pseudo column. NextDeltaToken and
      // DeltaIsDeleted are output-only.
      newCol.isPseudoColumn = filterable;
      this.usedColumnNames.add(columnName.toLowerCase());
      this.addColumn(newCol);
   }

   /**
    * Despite the name, this only applies the optional XML-name decoding and simplification and
    * then makes the name unique. Order matters: uniqueness is checked on the final transformed
    * form.
    */
   protected String toIsoDateTime(String value) {
      if (this.decodeXmlNames) {
         value = StringUtils.decodeXmlName(value);
      }

      if (this.useSimpleNames) {
         value = StringUtils.simplifyName(value);
      }

      String lowerName = value.toLowerCase();
      // append a numeric suffix until the name is unique
      if (this.usedColumnNames.contains(lowerName)) {
         int suffix = 2;

         while (true) {
            if (!this.usedColumnNames.contains(lowerName + suffix)) {
               value = value + suffix;
               lowerName = lowerName + suffix;
               break;
            }

            suffix++;
         }
      }

      this.usedColumnNames.add(lowerName);
      return value;
   }

   private ColumnRecord createCDataColumn(String name, String entityName, String sourceName) {
      ColumnRecord newCol = new ColumnRecord();
      newCol.columnName = "CData." + name;
      newCol.name = name;
      newCol.dataType = "String";
      newCol.type = Types.VARCHAR;
      newCol.isReadOnly = true;
      newCol.entityName = entityName;
      newCol.sourceName = sourceName;
      newCol.size = "";
      return newCol;
   }

   protected String mapEntityName(String value) {
      return this.tableHrefs.containsKey(value) ? this.tableHrefs.get(value) : value;
   }

   protected void addColumn(ColumnRecord column) throws ODataException {
      Vector entity = this.context.getOutput().getVector();
      // The shared row buffer is sized up front for the last slot index used below (44), so
      // setColumnValue appends rarely need to grow it.
      if (entity.capacity() < 45) {
         entity.ensureCapacity(45);
      }

      if (this.realTableNames.containsKey(column.tableName)) {
         column.tableName = this.realTableNames.get(column.tableName);
      }

      // The schema from addAllColumns, once set, applies to every later column of this builder.
      String schema = !StringUtils.isNullOrEmpty(this.schemaOverride) ? this.schemaOverride : getSchemaName(this.connection, this.properties);
      this.setColumnValue(0, getCatalogName(this.connection, this.properties), entity);
      this.setColumnValue(1, StringUtils.firstNonEmpty(schema, column.schemaName), entity);
      this.setColumnValue(2, this.toShortName(column.tableName), entity);
      this.setColumnValue(3, this.toShortName(column.name), entity);
      this.setColumnValue(4, column.isUpdatable ? "true" : "false", entity);
      // Nullability is written only when it is false, so an unwritten slot reads as nullable.
      if (!column.isNullable) {
         this.setColumnValue(5, "false", entity);
      }

      String typeName;
      if (!column.isCollection) {
         typeName = this.getTypeName(column.type);
         this.setColumnValue(6, typeName, entity);
      } else {
         typeName = "string";
         this.setColumnValue(6, "string", entity);
      }

      // A column is read-only if it is flagged as read-only or its table is listed in
      // readOnlyTables.
      this.setColumnValue(7, !column.isReadOnly && !StringUtils.arrayContains(this.readOnlyTables, column.tableName, false) ? "false" : "true", entity);
      if (StringUtils.equalsIgnoreCase(typeName, "string") || StringUtils.equalsIgnoreCase(typeName, "binary") || StringUtils.equalsIgnoreCase(typeName, "varbinary")) {
         this.setColumnValue(8, StringUtils.normalizeLength(column.size), entity);
      }

      // Slot 9 is written from precision when a precision is present, for decimals, and for
      // string-typed columns. Everything else is written an empty string, which setColumnValue
      // ignores.
      if (column.precision != 0 || column.dataType.equals("Edm.Decimal") || column.dataType.endsWith("Edm.String")) {
         if (column.precision > -1) {
            this.setColumnValue(9, StringUtils.intToString(column.precision), entity);
         } else if (column.dataType.equals("Edm.Decimal") && column.scale > -1) {
            this.setColumnValue(9, "0", entity);
         }
      } else {
         this.setColumnValue(9, "", entity);
      }

      if (column.scale > -1) {
         this.setColumnValue(10, StringUtils.intToString(column.scale), entity);
      } else if (column.dataType.equals("Edm.Decimal") && column.scale == -1 && column.precision > -1) {
         this.setColumnValue(10, StringUtils.intToString(this.precisionResolver.getScale(column.type)), entity);
      }

      if (column.description == null) {
         column.description = this.descriptionOrNull("This field is dynamic and maps to the OData column with the same name.");
      }

      this.setColumnValue(11, column.description, entity);
      this.setColumnValue(12, column.expression, entity);
      this.setColumnValue(13, column.isRequired ? "true" : "false", entity);
      // Slots 14 and 15 are written only when the entity set differs from the previous column's,
      // so consecutive columns of the same set leave them unwritten.
      if (!this.lastEntitySet.equals(column.entitySet)) {
         this.setColumnValue(14, column.entityName, entity);
         this.setColumnValue(15, column.sourceName, entity);
         this.lastEntitySet = column.entitySet;
      }

      this.setColumnValue(16, column.columnName, entity);
      this.setColumnValue(17, column.dataType, entity);
      if (this.supportNativeDataType && !StringUtils.isNullOrEmpty(column.dataType)) {
         this.setColumnValue(34, column.dataType, entity);
      }

      if (column.isKey) {
         this.setColumnValue(18, "true", entity);
      }

      if (column.isNavigation) {
         this.setColumnValue(19, "true", entity);
      }

      if (!StringUtils.isNullOrEmpty(column.navigationTarget)) {
         this.setColumnValue(20, column.navigationTarget, entity);
      }

      if (!StringUtils.isNullOrEmpty(column.navigationRefTable)) {
         this.setColumnValue(21, column.navigationRefTable, entity);
         this.setColumnValue(22, column.navigationRefTable, entity);
      } else if (!StringUtils.isNullOrEmpty(column.navigationTarget)) {
         this.setColumnValue(22, "NOTEXPOSED", entity);
      }

      // The navigation collection flag is written unless it is exactly "false" (case-insensitive),
      // so multi-hop lists such as "false,true" are kept.
      if (!StringUtils.equalsIgnoreCase(column.navigationIsCollection, "false")) {
         this.setColumnValue(23, column.navigationIsCollection, entity);
      }

      if (column.isEnumeration) {
         this.setColumnValue(24, "true", entity);
      }

      if (column.isCollection) {
         this.setColumnValue(25, "true", entity);
      }

      if (column.isPseudoColumn) {
         this.setColumnValue(26, "true", entity);
      }

      if (column.reflectValue) {
         this.setColumnValue(27, "true", entity);
      }

      if (!StringUtils.isNullOrEmpty(column.parentEntitySet)) {
         this.setColumnValue(28, column.parentEntitySet, entity);
      }

      if (!StringUtils.isNullOrEmpty(column.navigationPath)) {
         this.setColumnValue(29, column.navigationPath, entity);
      }

      if (!column.supportsFilter) {
         this.setColumnValue(30, "false", entity);
      }

      if (!column.supportsOrderBy) {
         this.setColumnValue(31, "false", entity);
      }

      if (!column.supportsSelect) {
         this.setColumnValue(32, "false", entity);
      }

      if (column.requiredInSelect) {
         this.setColumnValue(33, "true", entity);
      }

      if (column.isHidden) {
         this.setColumnValue(44, "true", entity);
      }

      // Annotations can override updatability and insertability. Without annotations, the record's
      // own canUpdate and canInsert values are used.
      if (column.annotations != null) {
         this.addOptionValues(column, entity);
      } else {
         this.setColumnValue(43, column.canUpdate() ? "true" : "false", entity);
         this.setColumnValue(42, column.canInsert() ? "true" : "false", entity);
      }

      this.addStandardColumnValue(column, entity);
      this.setColumnValue(37, column.odataColumnType, entity);
      // The row buffer is released after each column, so every addColumn call emits exactly one
      // metadata row.
      this.context.commitRow();
   }

   private void addStandardColumnValue(ColumnRecord column, Vector vector) {
      if (column.annotations != null) {
         this.setColumnValue(41, column.annotations.get("IsStandardColumn"), vector);
      }
   }

   protected void addOptionValues(ColumnRecord column, Vector vector) {
      if (column.annotations.get("other:opentype") != null) {
         this.setColumnValue(35, column.annotations.get("other:opentype"), vector);
      }

      if (column.annotations.get("other:truenullable") != null) {
         this.setColumnValue(36, column.annotations.get("other:truenullable"), vector);
      }

      if (column.annotations.get("other:alternatekeygroups") != null) {
         this.setColumnValue(38, column.annotations.get("other:alternatekeygroups"), vector);
      }

      boolean updatable = StringUtils.toBoolean(column.annotations.get("IsUpdateable"), column.canUpdate());
      boolean insertable = StringUtils.toBoolean(column.annotations.get("IsInsertable"), column.canInsert());
      this.setColumnValue(43, updatable ? "true" : "false", vector);
      this.setColumnValue(42, insertable ? "true" : "false", vector);
      if (column.isTimeCheck()) {
         this.setColumnValue(39, "true", vector);
         if (StringUtils.toBoolean(column.annotations.get("other:CanOrderTimeCheckColumn"), column.supportsOrderBy)) {
            this.setColumnValue(40, "true", vector);
         }
      }
   }

   /**
    * These are the column names of the metadata row mapped to their slot indexes in addColumn.
    * Note that "NumericScale" maps to 9, where precision is written, and "NumericPrecision" maps
    * to 10, where scale is written. Insertable is 42 and updatable is 43.
    */
   protected void initColumnNameMap() {
      this.columnIndexMap.put("BaseSchemaName".toLowerCase(), 1);
      this.columnIndexMap.put("BaseCatalogName".toLowerCase(), 0);
      this.columnIndexMap.put("TableName".toLowerCase(), 2);
      this.columnIndexMap.put("ColumnName".toLowerCase(), 3);
      this.columnIndexMap.put("IsKey".toLowerCase(), 4);
      this.columnIndexMap.put("IsNullable".toLowerCase(), 5);
      this.columnIndexMap.put("DataTypeName".toLowerCase(), 6);
      this.columnIndexMap.put("IsReadOnly".toLowerCase(), 7);
      this.columnIndexMap.put("ColumnSize".toLowerCase(), 8);
      this.columnIndexMap.put("NumericScale".toLowerCase(), 9);
      this.columnIndexMap.put("NumericPrecision".toLowerCase(), 10);
      this.columnIndexMap.put("Description".toLowerCase(), 11);
      this.columnIndexMap.put("References".toLowerCase(), 12);
      this.columnIndexMap.put("IsRequired".toLowerCase(), 13);
      this.columnIndexMap.put("other:entityname".toLowerCase(), 14);
      this.columnIndexMap.put("other:schemanamespace".toLowerCase(), 15);
      this.columnIndexMap.put("other:internalcolumnname".toLowerCase(), 16);
      this.columnIndexMap.put("other:internaldatatype".toLowerCase(), 17);
      this.columnIndexMap.put("other:internalkey".toLowerCase(), 18);
      this.columnIndexMap.put("other:isnavigation".toLowerCase(), 19);
      this.columnIndexMap.put("other:navigationentityset".toLowerCase(), 20);
      this.columnIndexMap.put("other:navgationreftable".toLowerCase(), 21);
      this.columnIndexMap.put("other:childtable".toLowerCase(), 22);
      this.columnIndexMap.put("other:naviscollection".toLowerCase(), 23);
      this.columnIndexMap.put("other:isenumeration".toLowerCase(), 24);
      this.columnIndexMap.put("other:iscollection".toLowerCase(), 25);
      this.columnIndexMap.put("ispseudocolumn".toLowerCase(), 26);
      this.columnIndexMap.put("other:reflectvalue".toLowerCase(), 27);
      this.columnIndexMap.put("other:parententityset".toLowerCase(), 28);
      this.columnIndexMap.put("other:navproperty".toLowerCase(), 29);
      this.columnIndexMap.put("other:supportsfilter".toLowerCase(), 30);
      this.columnIndexMap.put("other:supportsorderby".toLowerCase(), 31);
      this.columnIndexMap.put("other:supportsselect".toLowerCase(), 32);
      this.columnIndexMap.put("other:requiredinselect".toLowerCase(), 33);
      this.columnIndexMap.put("systemdatatype".toLowerCase(), 34);
      this.columnIndexMap.put("other:opentype".toLowerCase(), 35);
      this.columnIndexMap.put("other:truenullable".toLowerCase(), 36);
      this.columnIndexMap.put("other:odatacolumntype".toLowerCase(), 37);
      this.columnIndexMap.put("other:alternatekeygroups".toLowerCase(), 38);
      this.columnIndexMap.put("other:IsTimeCheckColumn".toLowerCase(), 39);
      this.columnIndexMap.put("other:CanOrderTimeCheckColumn".toLowerCase(), 40);
      this.columnIndexMap.put("IsStandardColumn".toLowerCase(), 41);
      this.columnIndexMap.put("IsUpdateable".toLowerCase(), 43);
      this.columnIndexMap.put("IsInsertable".toLowerCase(), 42);
      this.columnIndexMap.put("IsHidden".toLowerCase(), 44);
   }

   /**
    * Null or empty data is skipped entirely, so an unset slot keeps whatever the buffer already
    * held at that index. Writing past the end pads with nulls first: for index 7 on a buffer of
    * size 5, two nulls are added at 5 and 6, then the value lands at 7.
    */
   protected void setColumnValue(int index, String data, Vector vector) {
      if (!StringUtils.isNullOrEmpty(data)) {
         if (index >= vector.size()) {
            while (vector.size() < index) {
               vector.add(null);
            }

            vector.add(data);
         } else {
            vector.setElementAt(data, index);
         }
      }
   }

   private String descriptionOrNull(String description) {
      // While omitDescriptions is true, which is always the case here, every description passed
      // through this method becomes null.
      return this.omitDescriptions ? null : description;
   }

   protected void initTimeCheck() throws ODataException {
      this.reportTimeCheckColumn = this.connection.getBoolean(ConnectionProperty2.ReportTimeCheckColumn, false);
      if (this.reportTimeCheckColumn) {
         // ReplicateTimeCheckColumns is a comma-separated list of literal names. A resolver is
         // registered only when at least one matcher remains after subclass adjustments.
         String timeCheckColumnString = StringUtils.firstNonEmpty(this.connection.getString("ReplicateTimeCheckColumns"), "");
         ArrayList<NameMatcher> matchers = new ArrayList<>();

         for (String columnName : StringUtils.splitList(timeCheckColumnString, true, ",")) {
            matchers.add(new NameMatcher(columnName, ExpressionType.MatchType.Literal, DefaultScope.DEFAULT));
         }

         this.configureTimeCheckList(matchers);
         if (!matchers.isEmpty()) {
            this.context.put("TIMECHECKCOLUMNRESOLVER", new ColumnResolver(matchers));
         }
      }
   }

   protected void configureTimeCheckList(ArrayList<NameMatcher> matchers) {
   }
}
