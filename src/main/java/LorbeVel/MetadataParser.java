package LorbeVel;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * MetadataParser will parse the OData service's $metadata document (if POX/XML format) into an object model (ResultBatch) that can be browsed and used for augmentation.  
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class MetadataParser extends ODataConnector implements ContentProcessor {

  XmlStreamWriter     xmlReader                     = null;
  private boolean     processProperties             = true;
  private String      currentPath                   = "";

  private String      currentValue                  = "";
  private Vector      pendingProperties             = new Vector();
  private static Vector<String> facetNames          = new Vector<String>();

  private ConnectorException parseError             = null;
  private static Hashtable<String, ParseResult2> metadataCache     = new Hashtable<>();
  private TimeCheckResolver timeCheckResolver;

  private AssociationInfo currentAssociation        = null;
  private EntityDefinition currentEntityType             = null;
  private ComplexType currentComplexType            = null;
  private EntityModel currentSchema                = null;
  private ResultBatch metadataModel                 = null;
  private String      serviceUrl2                    = null;
  private String      format2                        = "XML";
  private ParseResult2   parseResult                  = new ParseResult2();
  private Hashtable<String,Vector<EntityDefinition>> pendingTypes  = new Hashtable<>();
  private boolean     inTransformations             = false;
  private boolean     inAlternateKeys               = false;
  private Vector<String> alternateKeyNames          = new Vector<>();
  private boolean     includeAnnotations            = false ;
  private boolean     includeFunctions              = false ;
  private AnnotationHandler annotationHandler;

  /**
   * 
   * MetadataParser constructor.  Associates a connection configuration (including OData $metadata url) with metadata object model.   
   * 
   * @param config the connection configuration for this use of the MetadataParser.
   * @exception ConnectorException declared by the constructor signature
   */
  public MetadataParser(ConfigSession config) throws ConnectorException {
    this.config = config;
    String url = config.getProperty("url");
    // A test file, when set, takes the place of the service URL, including as the cache key.
    if (!StringUtils.isNullOrEmpty(config.getProperty("__httptestfile")))
      url = config.getProperty("__httptestfile");

    // Cache keys always end in "/", and the static lookups add the slash in the same way so that
    // they match.
    if (!url.endsWith("/"))
      url += "/";
    // facetNames is static and shared between instances; the second size check under the lock
    // makes sure the list is filled only once.
    if (facetNames.size() == 0)
      synchronized (facetNames) {
        if (facetNames.size() == 0) {
          facetNames.add("name");
          facetNames.add("type");
          facetNames.add("nullable");
          facetNames.add("unicode");
          facetNames.add("maxlength");
        }
      }

    serviceUrl2 = url;
    metadataModel = new ResultBatch(); // Create a new ResultBatch to hold the results of the parsed metadata model.
    metadataModel.label = url;
    includeAnnotations = StringUtils.toBoolean(config.getProperty("getannotations"), false);
    includeFunctions = StringUtils.toBoolean(config.getProperty("getfunctions"), false);

    Object resolver=config.getObject("TIMECHECKCOLUMNRESOLVER");
    if (resolver instanceof TimeCheckResolver)
      timeCheckResolver=(TimeCheckResolver) resolver;
    xmlReader = new XmlStreamWriter();
    xmlReader.setListener(this); // All event handling comes back to this same instance.
    xmlReader.setOptionB(false);
    xmlReader.setOptionC(false);
    // The CacheContent=false option turns off the reader's caching of begin and end elements.
    xmlReader.unquoteName("CacheContent=false"); // Don't want any begin/end element caching done by the XmlReader.
  }

  /**
   * Establishes whether attribute level metadata properties should be processed and collected.  Setting this to false
   * prevents the collection of attribute level properties.
   *   @param processProperties - true if attribute level properties should be processed and collected, false otherwise
   **/
  public void setProcessProperties(boolean processProperties) {
    this.processProperties = processProperties;
  }

  /**
   * Set the character set encoding for the text of the $metadata document.
   */
  @Override
  public void setCharset(String charset) {
    xmlReader.unquoteName("Charset=" + charset);
  }

  /**
   * Set the OData version for the result to be parsed/processed.
   */
  public void setVersion(String version) throws ConnectorException {
    setODataVersion(version);
  }

  @Override
  public void setIncludeHeaders(boolean flag) {
  }

  @Override
  public void setResponse(HttpRequestExecutor executor) {
  }

  public void setContentEncoding(String value) {
  }

  /** Anything that is not xml or atom is kept as the format and rejected when content arrives. */
  @Override
  public void setContentType(String value) {
    // A content type containing "xml" or "atom" counts as XML; any other value is kept and makes
    // the first write record an error.
    if (value.indexOf("xml") >= 0 || value.indexOf("atom") >= 0)
      format2 = "XML";
    else
      format2 = value;
  }

  public ResultBatch getResult() {
    return metadataModel;
  }

  public void isEmptyBody(String value) {
    if (parseError == null && format2.equals("XML"))
      xmlReader.setDirectory(value);
  }

  @Override
  public void characters(char[] chars, int offset, int length) {
    // Once an error is recorded, further content is ignored until reset.
    if (parseError == null) {
      if (format2.equals("XML"))
        xmlReader.write(chars, offset, length);
      else
        parseError = ErrorFactory.create(ErrorCode.DATA_SOURCE, 0x50005, "Invalid XML markup. Expected xml, but instead found [{0}].", format2);
    }
  }

  public void reset() {
    parseError = null;
  }

  
  public static String  validateUrl(String url)
  {
    // An empty URL gives "-1.0"; a URL that is not cached gives null.
    if (!StringUtils.isNullOrEmpty(url) && !url.endsWith("/"))
      url+="/";
    else
      if (StringUtils.isNullOrEmpty(url))
        return "-1.0";
    return metadataCache.containsKey(url)?metadataCache.get(url).version:null;
  }
  
  /**
   * Checks the metadata cache for the target url to intelligently check
   * whether or not the ODATA target supports the aggregation feature
   * @param url String
   * @return boolean
   */
  public static boolean isAggregationSupported(String url
      ) {
    // Only a parse that has finished leaves these flags in the cache; an unknown or empty URL
    // reports false.
    if (!StringUtils.isNullOrEmpty(url) && !url.endsWith("/"))
      url+="/";
    else
      if (StringUtils.isNullOrEmpty(url))
        return false;
    return metadataCache.containsKey(url)?metadataCache.get(url).aggregationSupported:false;
  }
/**
 * 
 * @param url String
 * @return boolean
 */
  public static boolean isGroupBySupported(String url
      ) {
    if (!StringUtils.isNullOrEmpty(url) && !url.endsWith("/"))
      url+="/";
    else
      if (StringUtils.isNullOrEmpty(url))
        return false;
    return metadataCache.containsKey(url)?metadataCache.get(url).groupBySupported:false;
  }
  /***
   * 
   * @param url
   * @return boolean
   **/
  public static boolean isTransformSupported(String url
      ) {
    if (!StringUtils.isNullOrEmpty(url) && !url.endsWith("/"))
      url+="/";
    else
      if (StringUtils.isNullOrEmpty(url))
        return false;
    return metadataCache.containsKey(url)?metadataCache.get(url).transformSupported:false;
  }

  /**
   * Finish will complete the work involved with parsing the $metadata document.
   * This method must be invoked before the model can be safely navigated and used.
   * 
   * @exception ConnectorException thrown if previous parsing errors occurred.
   */
  @Override
  public void complete() throws ConnectorException {
    // Errors found during streaming are saved and thrown only here, so the parse callbacks
    // themselves never throw.
    if (parseError != null)
      throw parseError;
    metadataModel.weight = odataVersion;
    boolean sortColumns = StringUtils.toBoolean(this.config.getProperty("sortcolumns"), true);
    // Properties whose complex type was declared after them are resolved here, when every schema
    // has been read.
    if (processProperties) {
      for (int i = 0; i < pendingProperties.size(); i++) {
        PendingProperty pendingProperty = (PendingProperty) pendingProperties.get(i);
        PropertyDefinition property = pendingProperty.property;
        for (EntityModel table : metadataModel.items)
          if (table.complexTypes.containsKey(pendingProperty.typeName))
            resolveComplexProperty(table.complexTypes.get(pendingProperty.typeName), property, pendingProperty.entityType);
      }
    }
    for (EntityModel table : metadataModel.items) {
      Collections.sort(table.entitySets, new SortableItem());
      Enumeration objs = table.entityTypes.keys();

      while (objs.hasMoreElements()) {
        String k = (String) objs.nextElement();
        EntityDefinition entityType = table.entityTypes.get(k);
        for (PropertyDefinition prop : entityType.properties) {
          // If a property is a key, or explicitly specified as a key
          if (entityType.keys.contains(prop.name) || entityType.keys.contains(table.namespace + "." + prop.name))
            prop.isKey = true;
          if (this.timeCheckResolver!=null)
          {
            TimeCheckColumn column=this.timeCheckResolver.resolve(prop);
            if (column!=null)
              entityType.timeCheckColumns.add(new KeyedProperty(column,prop));
          }
          // Alternate-key groups are flattened into one attribute; for example groups [a,b] and
          // [c] become "a,b;c".
          Vector vector = entityType.alternateKeys.findRows(prop.name);
          if (vector != null) {
            // Groups are separated by ';', names within a group by ','
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < vector.size(); i++) {
              Vector nextGroup = (Vector) vector.get(i);
              for (int ii = 0; ii < nextGroup.size(); ii++) {
                value.append((String) nextGroup.get(ii));
                if (ii < nextGroup.size() - 1)
                  value.append(",");
              }
              if (i < vector.size() - 1)
                value.append(";");
            }
            prop.attributes.put("other:alternatekeygroups", value.toString());
          }
        }

        // Navigation types are resolved before the sort below, which runs only when sortcolumns is
        // true (the default).
        resolveNavigationTypes(entityType);

        if (entityType.timeCheckColumns!=null &&  entityType.timeCheckColumns.size() > 1)
          Collections.sort(entityType.timeCheckColumns, (a, b) -> a.column.compareTo(b.column));

      }

      {
        Enumeration f = table.entityTypes.keys();
        while (f.hasMoreElements()) {
          String key = (String) f.nextElement();
          EntityDefinition entityType = table.entityTypes.get(key);
          if (sortColumns)
            Collections.sort(entityType.properties, new ItemNameComparator());

          if (sortColumns)
            Collections.sort(entityType.navigationProperties, new NavigationProperty());
          for (NavigationProperty nav : entityType.navigationProperties) {
            // Version 3 navigation properties with no constraints take the constraint of their
            // association. Both the qualified and the bare relationship name are tried, and the
            // first schema that matches wins.
            if (!StringUtils.isNullOrEmpty(nav.relationship) && (nav.constraints == null || nav.constraints.size() == 0)) {
              for (EntityModel tbl : metadataModel.items)
                if (tbl.associations.containsKey(tbl.namespace + "." + nav.relationship)) {
                  if (nav.constraints == null)
                    nav.constraints = new Vector();
                  ParseState3 ref = tbl.associations.get(tbl.namespace + "." + nav.relationship).state;
                  nav.constraints.add(ref);
                  ref.navigationProperty = nav;
                  if (!StringUtils.isNullOrEmpty(ref.dependentProperty) && !StringUtils.isNullOrEmpty(ref.principalProperty)) {
                    Vector v = entityType.referentialConstraints.get(ref.dependentProperty + "." + ref.principalProperty);
                    if (v == null) {
                      v = new Vector();
                      entityType.referentialConstraints.put(ref.dependentProperty + "." + ref.principalProperty, v);
                    }
                    v.add(ref);
                  }
                  break;
                } else if (tbl.associations.containsKey(nav.relationship)) {
                  if (nav.constraints == null)
                    nav.constraints = new Vector();
                  ParseState3 ref = tbl.associations.get(nav.relationship).state;
                  nav.constraints.add(ref);
                  ref.navigationProperty = nav;
                  if (!StringUtils.isNullOrEmpty(ref.dependentProperty) && !StringUtils.isNullOrEmpty(ref.principalProperty)) {
                    Vector v = entityType.referentialConstraints.get(ref.dependentProperty + "." + ref.principalProperty);
                    if (v == null) {
                      v = new Vector();
                      entityType.referentialConstraints.put(ref.dependentProperty + "." + ref.principalProperty, v);
                    }
                    v.add(ref);
                  }
                  break;
                }
            }
          }
        }
      }


      for (SortableItem si : table.entitySets) {
        if (si.resolvedType == null)
          for (EntityModel tbl : metadataModel.items) {
            EntityDefinition entityType = null;
            // Each unresolved set looks up its entity type by qualified name, then by bare name,
            // then with its alias replaced by the schema namespace; the first schema that matches
            // wins.
            if (tbl.entityTypes.containsKey(tbl.namespace + "." + si.entityType))
              entityType = tbl.entityTypes.get(tbl.namespace + "." + si.entityType);
            else if (tbl.entityTypes.containsKey(si.entityType))
              entityType = tbl.entityTypes.get(si.entityType);
            else if (si.entityType.startsWith(tbl.alias + ".")) {
              String tmp = si.entityType.substring(tbl.alias.length() + 1);
              if (tbl.entityTypes.containsKey(tmp))
                entityType = tbl.entityTypes.get(tmp);
              else if (tbl.entityTypes.containsKey(tbl.namespace + "." + tmp))
                entityType = tbl.entityTypes.get(tbl.namespace + "." + tmp);
            }
            if (entityType != null) {
              si.resolvedType = entityType;
              break;
            }
          }
      }
    }
    for (EntityModel tbl : metadataModel.items) {
      tbl.pruneUnused();
    }
    // The first parse of a URL fills the shared cache; later parses of the same URL do not replace
    // the entry.
    synchronized (metadataCache) {
      if (!metadataCache.containsKey(serviceUrl2)) {
        parseResult.version=metadataModel.weight+"";
        metadataCache.put(serviceUrl2, parseResult);
      }
    }
  }

  private void resolveNavigationTypes(EntityDefinition entityType) {
    for (NavigationProperty nav : entityType.navigationProperties) {
      // Version 4 navigation types are written inline: "Collection(X)" (11 characters of prefix)
      // is unwrapped to X. Version 3 types come from the association end whose role matches
      // toRole.
      if (odataVersion >= 4.0) {
        String type = nav.type;
        if (type.startsWith("Collection(")) {
          nav.type = type.substring(11, type.length() - 1);
          nav.isCollection = true;
        }
      } else
        for (EntityModel tbl : metadataModel.items)
          if (nav.relationship != null && tbl.associations.containsKey(nav.relationship)) {
            for (AssociationEnd end : tbl.associations.get(nav.relationship).ends)
              if (end.role.equals(nav.toRole)) {
                found: for (EntityModel tbl2 : metadataModel.items) {
                  if (tbl2.entityTypes.containsKey(end.type)) {
                    nav.type = tbl2.entityTypes.get(end.type).name;
                    nav.typeNamespace = tbl2.namespace;
                    break found;
                  }
                  if (tbl2.entityTypes.containsKey(tbl2.namespace + "." + end.type)) {
                    nav.type = tbl2.entityTypes.get(tbl2.namespace + "." + end.type).name;
                    nav.typeNamespace = tbl2.namespace;
                    break found;
                  }
                }
                // Multiplicity "0..1" or "1" means a single target; anything else, such as "*",
                // means a collection.
                if (end.multiplicity.equals("0..1") || end.multiplicity.equals("1"))
                  nav.isCollection = false;
                else
                  nav.isCollection = true;
                break;
              }
            break;
          }
    }
  }

  /** Replaces a leading alias of the current schema with its namespace. */
  private String resolveNamespace(String name) {
    // The alias is replaced only at the start; for example, with alias "A" and namespace "My.NS",
    // "A.Person" becomes "My.NS.Person".
    if (!StringUtils.isNullOrEmpty(name) && !StringUtils.isNullOrEmpty(currentSchema.namespace) && currentSchema.hasAlias && name.startsWith(currentSchema.alias + "."))
      name = currentSchema.namespace + "." + name.substring(currentSchema.alias.length() + 1);
    return name;
  }

  @Override
  public void onCharacters(String value) {
    currentValue = value;
  }

  @Override
  public void onDocType(String rootElement) {
  }

  @Override
  public void onEntityDecl(String name) {
  }

  @Override
  public void onErrorCode(int code, String message) {
  }

  @Override
  public void onAttributeList(final String elementName, final String[] attList) {
  }

  @Override
  public void onProcessingInstruction(String text) {
  }

 
  @Override
  public void onNotation(String name) {
  }

  @Override
  public void onUnparsed(String name) {
  }


  @Override
  public void onNamespace(String key, String value) {
  }

  @Override
  public void onAttribute(String key, String value) {
  }

  @Override
  public void onStartDocument() {
  }

  @Override
  public void onEndDocument() {
  }

  @Override
  public void onCdataStart() {
  }

  @Override
  public void onCdataEnd() {
  }

  @Override
  public void onEntityRef(String name) {
  }

  @Override
  public void onStartElement(final String uri, final String localPart, final String qName, boolean emptyElement) {
    try {
      if (parseError == null) {
        // Each start tag appends "/" plus the local name, so "edmx:Edmx" then "edmx:DataServices"
        // gives "/Edmx/DataServices"; onEndElement trims the last segment, so the path always
        // mirrors the open element stack while no error is set.
        currentPath += "/" + stripNamespacePrefix(qName);
        //General check to see what ODataVersion the endpoint is on: 
        if (StringUtils.equalsIgnoreCase(currentPath, "/edmx")) {
          String version=xmlReader.quoteName("Version");
          // Only an exact "4.0" raises the version here; any other value leaves odataVersion as
          // set by setVersion or by the DataServices attributes.
          if (!StringUtils.isNullOrEmpty(version) && version.equals("4.0")) {
            odataVersion = 4.0;
            log(5,"Set detected ODataVersion based on $metadata to: " + odataVersion);
          }
          return;
        } else if (StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices")) {
          // Both values start at -1.0, so a missing or unparsable attribute can never lower the
          // version already detected.
          double version = -1.0,maxVersion = -1.0;
          String dataServiceVersion = xmlReader.quoteName("DataServiceVersion"),maxDataServiceVersion = xmlReader.quoteName("MaxDataServiceVersion");
          if (!StringUtils.isNullOrEmpty(dataServiceVersion))
            version = StringUtils.toDouble(dataServiceVersion, version);
          if (!StringUtils.isNullOrEmpty(maxDataServiceVersion))
            maxVersion = StringUtils.toDouble(maxDataServiceVersion, maxVersion);
          // The highest of the current version, DataServiceVersion and MaxDataServiceVersion wins;
          // for example 1.0 and 3.0 against a current 2.0 gives 3.0.
          if (version > odataVersion)
            odataVersion = version;
          if (maxVersion > odataVersion)
            odataVersion = maxVersion;
          log(5,"Set detected ODataVersion based on $metadata to: " + odataVersion);
          return;
        } else if (qName.equals("Schema")) {
          EntityModel schema = new EntityModel();
          schema.namespace = xmlReader.quoteName("Namespace");
          schema.alias = xmlReader.quoteName("Alias");
          schema.hasAlias = !StringUtils.isNullOrEmpty(schema.alias);
          currentSchema = schema;
          metadataModel.items.add(schema);
          return;
        } else if (qName.equals("EntityContainer")) {
          if (currentSchema != null)
            currentSchema.containerName = xmlReader.quoteName("Name");
          return;
        } else if (includeAnnotations && currentPath.endsWith("/Schema/Annotations")) {
          if (currentSchema.annotationTargets == null)
            currentSchema.annotationTargets = new Vector<>();
          TargetQualifier qualifier = new TargetQualifier();
          setAnnotationHandler(qualifier, currentPath);
          currentSchema.annotationTargets.add(qualifier);
          return;
        } else if (includeAnnotations && currentPath.endsWith("/Schema/Annotations/Annotation")) {
          if (currentSchema.annotationTargets != null) {
            TargetQualifier target = currentSchema.annotationTargets.lastElement();

            if (target.annotations == null) {
              target.annotations = new Vector<>();
              currentSchema.annotationTargets.lastElement().annotations = target.annotations;
            }
            Annotation annotation = new Annotation();
            target.annotations.add(annotation);

            setAnnotationHandler(annotation, currentPath);
          }
          return;
        } else if (includeAnnotations && currentPath.contains("/Schema/Annotations/Annotation") && currentPath.endsWith("/Record")) {
          if (currentSchema.annotationTargets == null)
            return;
          if (currentSchema.annotationTargets.lastElement().annotations == null)
            return;
          Annotation annotation = currentSchema.annotationTargets.lastElement().annotations.lastElement();
          Record record = new Record();
          if (!currentPath.contains("PropertyValue")) {
            if (annotation.records == null)
              annotation.records = new Vector<>();
            annotation.records.add(record);
          } else if (currentPath.indexOf("PropertyValue") == currentPath.lastIndexOf("PropertyValue")) {
            if (annotation.records == null)
              return;
            if (annotation.records.lastElement().propertyValues == null)
              return;

            ParsedValues transform = annotation.records.lastElement().propertyValues.lastElement();

            if (transform.records == null)
              transform.records = new Vector<>();
            transform.records.add(record);

          }

          return;
        } else if (includeAnnotations && currentPath.contains("/Schema/Annotations/Annotation") && currentPath.endsWith("/PropertyValue")) {

          if (currentSchema.annotationTargets == null)
            return;
          if (currentSchema.annotationTargets.lastElement().annotations == null)
            return;
          Annotation annotation = currentSchema.annotationTargets.lastElement().annotations.lastElement();
          ParsedValues value = new ParsedValues();
          if (annotation == null)
            return;
          if (annotation.records == null)
            return;

          // The path ends in "PropertyValue" (13 characters) and contains no earlier occurrence of
          // it, so this is a first-level PropertyValue of the last record.
          if (currentPath.indexOf("PropertyValue") == currentPath.length() - 13) {
            Record record = annotation.records.lastElement();
            if (record.propertyValues == null)
              record.propertyValues = new Vector<>();
            record.propertyValues.add(value);
          } else if (StringUtils.split(currentPath, true, "PropertyValue").length == 2) {

            // A PropertyValue nested in a record of an outer PropertyValue
            if (annotation.records.lastElement().propertyValues == null)
              return;

            if (annotation.records.lastElement().propertyValues.lastElement().records == null)
              return;
            Record record = annotation.records.lastElement().propertyValues.lastElement().records.lastElement();
            if (record.propertyValues == null)
              record.propertyValues = new Vector<>();

            record.propertyValues.add(value);

          } else
            return;

          setAnnotationHandler(value, currentPath);

          return;
        } else if (qName.equals("EntityType")) {
          EntityDefinition entityType = new EntityDefinition();
          entityType.isAbstract = StringUtils.toBoolean(xmlReader.quoteName("Abstract"), false);

          entityType.baseType = xmlReader.quoteName("BaseType");
          entityType.name = xmlReader.quoteName("Name");
          entityType.hasStream = StringUtils.parseBoolean(xmlReader.quoteName("HasStream"), false);
          for (int i = 0; i < xmlReader.getColumnCount(); i++)
            entityType.attributes.put(xmlReader.getColumnName(i), xmlReader.getColumnLabel(i));
          entityType.namespace = currentSchema.namespace;
          currentEntityType = entityType;

          // Entity types are keyed by "namespace.Name", so lookups elsewhere try both the bare
          // name and the namespace-qualified name.
          currentSchema.entityTypes.put(currentSchema.namespace + "." + entityType.name, entityType);
          if (!StringUtils.isNullOrEmpty(entityType.baseType)) {
            String namespace = null;
            String baseName = entityType.baseType;
            // A dotted BaseType is split at the last dot; for example "NS.Sub.Person" gives the
            // namespace "NS.Sub" and the base name "Person".
            if (baseName.indexOf('.') > -1) {
              namespace = baseName.substring(0, baseName.lastIndexOf('.'));
              baseName = baseName.substring(baseName.lastIndexOf('.') + 1);
            }
            Vector baseVector = null;
            EntityModel baseSchema = null;
            if (namespace != null) {
              for (EntityModel model : metadataModel.items)
                if (model.alias.equals(namespace) || model.namespace.equals(namespace)) {
                  baseSchema = model;
                  break;
                }
            } else
              baseSchema = currentSchema;
            if (baseSchema != null && baseSchema.entityTypes.containsKey(baseSchema.namespace + "." + baseName)) {
              EntityDefinition baseEntity = baseSchema.entityTypes.get(baseSchema.namespace + "." + baseName);
              if (baseEntity.subTypes == null)
                baseEntity.subTypes = new Vector();
              entityType.baseEntity = baseEntity;
              baseVector = baseEntity.subTypes;
            } else if (pendingTypes.containsKey(entityType.baseType))
              baseVector = pendingTypes.get(entityType.baseType);
            else {
              // Base type not seen yet; remember the subtype until it shows up
              baseVector = new Vector();
              pendingTypes.put(entityType.baseType, baseVector);
            }
            baseVector.add(entityType);
          }

          // When this type is declared, the subtypes waiting for it are adopted. The queue key may
          // be the bare name, "namespace.Name" or "alias.Name", matching the forms a BaseType can
          // use.
          Vector subtypes = null;
          if (pendingTypes.containsKey(entityType.name)) {
            subtypes = pendingTypes.get(entityType.name);
            // The entry is removed so that a list of subtypes is adopted only once.
            pendingTypes.remove(entityType.name);
          } else if (pendingTypes.containsKey(currentSchema.namespace + "." + entityType.name)) {
            subtypes = pendingTypes.get(currentSchema.namespace + "." + entityType.name);
            pendingTypes.remove(currentSchema.namespace + "." + entityType.name);
          } else if (pendingTypes.containsKey(currentSchema.alias + "." + entityType.name)) {
            subtypes = pendingTypes.get(currentSchema.alias + "." + entityType.name);
            pendingTypes.remove(currentSchema.alias + "." + entityType.name);
          }
          if (subtypes != null) {
            if (entityType.subTypes == null)
              entityType.subTypes = new Vector();
            for (int si = 0; si < subtypes.size(); si++) {
              entityType.subTypes.add((EntityDefinition) subtypes.get(si));
              ((EntityDefinition) subtypes.get(si)).baseEntity = entityType;
            }
          }
          return;
        } else if (qName.equals("EntitySet")) {
          SortableItem si = new SortableItem();
          for (int i = 0; i < xmlReader.getColumnCount(); i++) {
            String name = xmlReader.getColumnName(i);
            if (name.equals("EntityType"))
              si.entityType = xmlReader.getColumnLabel(i);
            else if (name.equals("Name"))
              si.name = xmlReader.getColumnLabel(i);
            else
              si.attributes.put(name, xmlReader.getColumnLabel(i));
          }
          currentSchema.entitySets.add(si);
          currentSchema.entitySetsByType.put(si.entityType, si);
          return;
        } else if (qName.equals("Singleton")) {
          SortableItem si = new SortableItem();
          for (int i = 0; i < xmlReader.getColumnCount(); i++) {
            String name = xmlReader.getColumnName(i);
            if (name.equals("Type"))
              si.entityType = xmlReader.getColumnLabel(i);
            else if (name.equals("Name"))
              si.name = xmlReader.getColumnLabel(i);
            else
              si.attributes.put(name, xmlReader.getColumnLabel(i));
          }
          si.isSingleton = true;
          currentSchema.entitySets.add(si);
          return;
        } else if (qName.equals("NavigationPropertyBinding")) {
          // A NavigationPropertyBinding belongs to the EntitySet or Singleton that was added last
          // in this schema.
          currentSchema.entitySets.elementAt(currentSchema.entitySets.size() - 1).navigationBindings.put(xmlReader.quoteName("Path"), xmlReader.quoteName("Target"));

          return;
        } else if (includeFunctions && (qName.equals("Function") || qName.equals("Action"))) {
          FunctionImport function = new FunctionImport();
          function.name = xmlReader.quoteName("Name");
          function.entitySetPath = xmlReader.quoteName("EntitySetPath");
          function.isSideEffecting = qName.equals("Action");
          if (odataVersion >= 4.0)
            function.isBound = StringUtils.toBoolean(xmlReader.quoteName("IsBound"), function.isBound);
          else
            function.isBound = function.isBindable = StringUtils.toBoolean(xmlReader.quoteName("IsBindable"), function.isBindable);

          currentSchema.functions.add(function);

          return;
        } else if (currentPath.endsWith("/EntityContainer/Annotation")) {
          if ("Org.OData.Aggregation.V1.ApplySupported".equals(xmlReader.quoteName("Term")))
            parseResult.aggregationSupported = true;
        } else if (parseResult.aggregationSupported && currentPath.endsWith("/EntityContainer/Annotation/Record/PropertyValue")) {
          if ("Transformations".equals(xmlReader.quoteName("Property")))
            inTransformations = true;
        } else if (includeFunctions && (qName.equals("FunctionImport") || qName.equals("ActionImport"))) {
          FunctionImport function = null;

          String functionName = xmlReader.quoteName("Name");

          for (FunctionImport candidate : currentSchema.functions)
            if (candidate.name.equals(functionName) && !candidate.isBound) {
              function = candidate;
              break;
            }
          if (function == null) {
            function = new FunctionImport();
            function.name = functionName;
            currentSchema.register(function);
            currentSchema.functions.add(function);
          }
          function.isImport = true;
          if (StringUtils.isNullOrEmpty(function.returnType))
            function.returnType = xmlReader.quoteName("ReturnType");
          if (StringUtils.isNullOrEmpty(function.entitySet))
            function.entitySet = xmlReader.quoteName("EntitySet");
          if (StringUtils.isNullOrEmpty(function.entitySetPath))
            function.entitySetPath = xmlReader.quoteName("EntitySetPath");
          if (odataVersion >= 4.0)
            function.isBound = StringUtils.toBoolean(xmlReader.quoteName("IsBound"), function.isBound);
          else
            function.isBound = function.isBindable = StringUtils.toBoolean(xmlReader.quoteName("IsBindable"), function.isBindable);

          String isComposableStr = xmlReader.quoteName("IsComposable");
          String isSideEffectingStr = xmlReader.quoteName("IsSideEffecting");

          if (!StringUtils.isNullOrEmpty(isComposableStr))
            function.isComposable = StringUtils.toBoolean(isComposableStr, function.isComposable);
          if (!StringUtils.isNullOrEmpty(isSideEffectingStr))
            function.isSideEffecting = StringUtils.toBoolean(isSideEffectingStr, function.isSideEffecting);

          function.httpMethod = xmlReader.quoteName("HttpMethod");
          return;
        } else if (includeFunctions && qName.equals("ReturnType") && (currentPath.endsWith("FunctionImport/ReturnType") || currentPath.endsWith("ActionImport/ReturnType") || currentPath.endsWith("Function/ReturnType") || currentPath.endsWith("Action/ReturnType"))) {
          NameTriple returnType = new NameTriple();
          returnType.first = xmlReader.quoteName("EntitySet");
          returnType.second = xmlReader.quoteName("EntitySetPath");
          returnType.third = resolveNamespace(xmlReader.quoteName("Type"));
          // The return type is attached to the function added most recently, so ReturnType must be
          // nested inside its Function, Action or import element.
          FunctionImport fi = currentSchema.functions.lastElement();
          fi.returnType = returnType.third;
          fi.entitySet = returnType.first;
          fi.entitySetPath = returnType.second;
        } else if (includeFunctions && (qName.equals("Parameter") && currentPath.endsWith("FunctionImport/Parameter") || currentPath.endsWith("ActionImport/ReturnType") || currentPath.endsWith("Function/Parameter") || currentPath.endsWith("Action/Parameter"))) {
          OperationParameter parameter = new OperationParameter();
          parameter.type = xmlReader.quoteName("Type");
          String maxLength;
          String nullable;
          String precision;
          String scale;
          String srid;
          if (!StringUtils.isNullOrEmpty(maxLength = xmlReader.quoteName("MaxLength")))
            parameter.maxLength = StringUtils.toInteger(maxLength);
          if (!StringUtils.isNullOrEmpty(nullable = xmlReader.quoteName("Nullable")))
            parameter.nullable = StringUtils.toBoolean(nullable, parameter.nullable);

          if (!StringUtils.isNullOrEmpty(precision = xmlReader.quoteName("Precision")) && StringUtils.isNumeric(precision))
            parameter.precision = StringUtils.toInteger(precision);
          if (!StringUtils.isNullOrEmpty(scale = xmlReader.quoteName("Scale")) && StringUtils.isNumeric(scale))
            parameter.scale = StringUtils.toInteger(scale);
          if (!StringUtils.isNullOrEmpty(srid = xmlReader.quoteName("SRID")))
            parameter.srid = StringUtils.toInteger(srid);

          parameter.mode = xmlReader.quoteName("Mode");
          parameter.name = xmlReader.quoteName("Name");

          // Parameters go to the function added most recently; this throws if no function has been
          // added yet.
          currentSchema.functions.lastElement().parameters.add(parameter);

        } else if (qName.equals("Association")) {
          AssociationInfo association = new AssociationInfo();
          association.name = xmlReader.quoteName("Name");
          currentAssociation = association;
          currentSchema.associations.put(currentSchema.namespace + "." + association.name, association);
          return;
        } else if (currentPath.endsWith("Association/End")) {
          if (currentSchema.associations.size() > 0) {
            AssociationEnd end = new AssociationEnd();
            end.multiplicity = xmlReader.quoteName("Multiplicity");
            end.role = xmlReader.quoteName("Role");
            end.type = resolveNamespace(xmlReader.quoteName("Type"));
            currentAssociation.ends.add(end);
          }
          return;
        } else if (currentPath.endsWith("Association/ReferentialConstraint/Principal")) {
          currentAssociation.state.principalRole = xmlReader.quoteName("Role");
          return;
        } else if (currentPath.endsWith("Association/ReferentialConstraint/Dependent")) {
          currentAssociation.state.dependentRole = xmlReader.quoteName("Role");
          return;
        } else if (currentPath.endsWith("Association/ReferentialConstraint/Principal/PropertyRef")) {
          currentAssociation.state.principalProperty = xmlReader.quoteName("Name");
          return;
        } else if (currentPath.endsWith("Association/ReferentialConstraint/Dependent/PropertyRef")) {
          currentAssociation.state.dependentProperty = xmlReader.quoteName("Name");
          return;
        } else if (includeAnnotations && StringUtils.contains(currentPath, "EntitySet/Annotation", true)) {
          // Annotations, records and property values are attached to the entity set added last, so
          // they must follow their EntitySet in document order.
          SortableItem sortableItem = currentSchema.entitySets.lastElement();
          if (currentPath.endsWith("Annotation")) {
            Annotation annotation = new Annotation();
            setAnnotationHandler(annotation, currentPath);
            if (sortableItem.annotations == null)
              sortableItem.annotations = new Vector<>();
            sortableItem.annotations.add(annotation);
          } else if (currentPath.endsWith("Record")) {
            Annotation annotation = sortableItem.annotations.lastElement();
            if (annotation.records == null)
              annotation.records = new Vector<>();
            Record record = new Record();
            annotation.records.add(record);
          } else if (currentPath.endsWith("PropertyValue")) {
            ParsedValues value = new ParsedValues();
            setAnnotationHandler(value, currentPath);
            Record record = sortableItem.annotations.lastElement().records.lastElement();
            if (record.propertyValues == null)
              record.propertyValues = new Vector<>();
            record.propertyValues.add(value);
          }
          return;
        } else if (includeAnnotations && StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/annotation")) {
          if (currentEntityType.annotations == null)
            currentEntityType.annotations = new Vector<>();
          if (StringUtils.equalsIgnoreCase(xmlReader.quoteName("Term"), "Keys.AlternateKeys"))
            inAlternateKeys = true;

          addAnnotation(currentEntityType.annotations, currentPath);

          return;
        } else if (inAlternateKeys && StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/annotation/collection/record/propertyvalue/collection/record")) {
          // Alternate-key collection is only kept on while each record is typed Keys.PropertyRef;
          // a record of another type switches it off.
          inAlternateKeys = StringUtils.equalsIgnoreCase(xmlReader.quoteName("Type"), "Keys.PropertyRef");
          return;
        } else if (inAlternateKeys && StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/annotation/collection/record/propertyvalue/collection/record/propertyvalue")) {
          if (StringUtils.equalsIgnoreCase(xmlReader.quoteName("Property"), "Name")) {
            String name = xmlReader.quoteName("PropertyPath");
            alternateKeyNames.add(name);
          }
          return;
        } else if (processProperties) {
          if (qName.equals("PropertyRef") && StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/key/propertyref"))
            currentEntityType.keys.add(currentSchema.namespace + "." + xmlReader.quoteName("Name"));
          else if (qName.equals("Property") && StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/property")) {

            PropertyDefinition prop = new PropertyDefinition();
            prop.name = xmlReader.quoteName("Name");
            // Only entity properties pass the type through normalizeEdmTypeName; complex-type
            // properties keep the raw Type.
            prop.type = ODataFormatter.normalizeEdmTypeName(xmlReader.quoteName("Type"));
            prop.nullable = StringUtils.toBoolean(xmlReader.quoteName("Nullable"), true);
            prop.maxLength = xmlReader.quoteName("MaxLength");

            // Set scale if specified, default to what is currently set
            if (!StringUtils.isNullOrEmpty(xmlReader.quoteName("Scale")) && StringUtils.isNumeric(xmlReader.quoteName("Scale")))
              prop.scale = StringUtils.toInt(xmlReader.quoteName("Scale"), prop.scale);
            // Set precision if specified, default to what is currently set
            if (!StringUtils.isNullOrEmpty(xmlReader.quoteName("Precision")) && StringUtils.isNumeric(xmlReader.quoteName("Precision")))
              prop.precision = StringUtils.toInt(xmlReader.quoteName("Precision"), prop.precision);
            // Facets already held in fields (name, type, nullable, unicode, maxlength) are left
            // out of the attribute map; the match is made in lower case.
            for (int i = 0; i < xmlReader.getColumnCount(); i++)
              if (facetNames.indexOf(xmlReader.getColumnName(i).toLowerCase()) == -1)
                prop.attributes.put(xmlReader.getColumnName(i), xmlReader.getColumnLabel(i));
            // Add property to entity type & lookup table
            currentEntityType.properties.add(prop);
            currentEntityType.propertyMap.put(prop.name, prop);

            String resolveTypeName = prop.type;
            // Set flag if type denotes a collection
            if (prop.type.indexOf("Collection(") == 0) {
              resolveTypeName = resolveTypeName.substring(11, resolveTypeName.length() - 1);
              prop.type = resolveTypeName;
              prop.isCollection = true;
            }

            resolvePropertyType(prop, resolveTypeName);
          } else if (includeAnnotations && qName.equals("Annotation")) {
            if (StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/property/annotation")) {
              PropertyDefinition prop = currentEntityType.properties.lastElement();
              if (prop.annotations == null)
                prop.annotations = new Vector<>();

              addAnnotation(prop.annotations, currentPath);
            }
            return;

          } else if (qName.equals("NavigationProperty")) {
            NavigationProperty navProp = new NavigationProperty();
            navProp.name = xmlReader.quoteName("Name");
            if (odataVersion >= 4.0) {
              String tmp;
              if (!StringUtils.isNullOrEmpty(tmp = xmlReader.quoteName("ContainsTarget")))
                navProp.containsTarget = StringUtils.toBoolean(xmlReader.quoteName("ContainsTarget"), false);
              navProp.partner = xmlReader.quoteName("Partner");
              navProp.type = xmlReader.quoteName("Type");
              navProp.nullable = StringUtils.toBoolean(xmlReader.quoteName("Nullable"), true);
            } else {
              navProp.toRole = xmlReader.quoteName("ToRole");
              navProp.fromRole = xmlReader.quoteName("FromRole");
              navProp.relationship = xmlReader.quoteName("Relationship");
            }
            currentEntityType.navigationProperties.add(navProp);
            return;
          } else if (qName.equals("ReferentialConstraint")) {
            // Version 4 constraints sit inside a NavigationProperty and are attached to the last
            // one added; in version 3 they come from Association elements instead.
            if (odataVersion >= 4.0 && currentEntityType.navigationProperties.size() > 0) {
              NavigationProperty navProp = currentEntityType.navigationProperties.lastElement();
              ParseState3 ref = new ParseState3();
              ref.property = xmlReader.quoteName("Property");
              ref.referencedProperty = xmlReader.quoteName("ReferencedProperty");

              if (navProp.constraints == null)
                navProp.constraints = new Vector();
              navProp.constraints.add(ref);
              ref.navigationProperty = navProp;

              Vector v = currentEntityType.referentialConstraints.get(ref.property);
              if (v == null) {
                v = new Vector();
                currentEntityType.referentialConstraints.put(ref.property, v);
              }
              v.add(ref);

              // The property named by the constraint is linked back to its navigation property, if
              // that property was declared before it.
              if (currentEntityType.propertyMap.containsKey(ref.property))
                currentEntityType.propertyMap.get(ref.property).navigationProperty = navProp;
            }
            return;
          } else if (qName.equals("ComplexType")) {
            ComplexType complexType = new ComplexType();
            complexType.name = xmlReader.quoteName("Name");
            complexType.baseType = xmlReader.quoteName("BaseType");
            complexType.isOpenType = StringUtils.toBoolean(xmlReader.quoteName("OpenType"), false);
            complexType.namespace = currentSchema.namespace;
            currentComplexType = complexType;
            currentSchema.complexTypes.put(complexType.namespace + "." + complexType.name, currentComplexType);
            return;
          } else if (qName.equals("EnumType")) {
            EdmInt32Type tp;
            tp = new EdmInt32Type();
            tp.name = xmlReader.quoteName("Name");

            String tmp;
            if (!StringUtils.isNullOrEmpty(tmp = xmlReader.quoteName("IsFlags")))
              tp.isFlags = StringUtils.toBoolean(tmp, false);
            if (!StringUtils.isNullOrEmpty(tmp = xmlReader.quoteName("UnderlyingType")))
              tp.underlyingType = tmp;

            tp.namespace = currentSchema.namespace;
            // Enum types are stored with the complex types, so a property typed by an enum
            // resolves through the same lookup.
            currentComplexType = tp;
            currentSchema.complexTypes.put(tp.namespace + "." + tp.name, currentComplexType);
            return;
          } else if (qName.equals("Property") && StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/complextype/property")) {

            PropertyDefinition prop = new PropertyDefinition();
            prop.name = xmlReader.quoteName("Name");
            prop.type = xmlReader.quoteName("Type");
            prop.nullable = StringUtils.toBoolean(xmlReader.quoteName("Nullable"), true);
            prop.maxLength = xmlReader.quoteName("MaxLength");
            prop.isEntityProperty = false;
            String resolveTypeName = prop.type;
            // Set flag if type denotes a collection
            if (prop.type.indexOf("Collection(") == 0) {
              prop.isCollection = true;
              resolveTypeName = resolveTypeName.substring(11, resolveTypeName.length() - 1);
            }

            resolvePropertyType(prop, resolveTypeName);
            for (int i = 0; i < xmlReader.getColumnCount(); i++)
              prop.attributes.put(xmlReader.getColumnName(i), xmlReader.getColumnLabel(i));
            // Add property to the complex type

            currentComplexType.properties.add(prop);
          }
        }
      }
    } catch (ConnectorException o) {
      parseError = o;
    }
  }

  private void setAnnotationHandler(AnnotationHandler handler, String path) {
    if (handler == null)
      return;
    for (int i = 0; i < xmlReader.getColumnCount(); i++) {
      final String label = xmlReader.getColumnLabel(i);
      handler.setValue(xmlReader.getColumnName(i), label, path);
    }
    annotationHandler = handler;
  }

  private void addAnnotation(Vector<Annotation> annotations, String path) {
    if (path.endsWith("/Annotation")) {
      Annotation annotation = new Annotation();
      for (int i = 0; i < xmlReader.getColumnCount(); i++) {
        if (xmlReader.getColumnName(i).equals("Term"))
          annotation.term = xmlReader.getColumnLabel(i);
        else
          annotation.attributes.put(xmlReader.getColumnName(i), xmlReader.getColumnLabel(i));
      }
      annotations.add(annotation);
    } else if (StringUtils.contains(path, "/Annotation/Record/", true) && path.endsWith("PropertyValue")) {
      for (int i = 0; i < xmlReader.getColumnCount(); i++)
        annotations.lastElement().attributes.put(xmlReader.getColumnName(i), xmlReader.getColumnLabel(i));
    }

  }

  @Override
  public void onEndElement(final String uri, final String localPart, final String qName, boolean emptyElement) {
    String tmpQName = stripNamespacePrefix(qName);
    // Each closing alternate-key collection stores the names gathered so far as one group and
    // starts a new list.
    if (inAlternateKeys)
      if (StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/annotation/collection/record/propertyvalue/collection")) {
        currentEntityType.alternateKeys.addRow(alternateKeyNames);
        alternateKeyNames = new Vector<>();
      } else if (StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/annotation")) {
        // This compares against "Keys.AlternateKey", while onStartElement switches the flag on for
        // "Keys.AlternateKeys".
        if (StringUtils.equalsIgnoreCase(xmlReader.quoteName("Term"), "Keys.AlternateKey"))
          inAlternateKeys = false;
      }
    // Enum-member text is added to the last annotation of the last property of the current entity
    // type.
    if (includeAnnotations && tmpQName.equals("EnumMember") && processProperties && !StringUtils.isNullOrEmpty(currentValue) && StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/property/annotation/enummember")) {
      Annotation annotation = currentEntityType.properties.lastElement().annotations.lastElement();

      if (annotation.enumMembers == null)
        annotation.enumMembers = new Vector<>();
      annotation.enumMembers.add(currentValue);
    } else if (includeAnnotations && annotationHandler != null && (currentPath.contains("/Schema/Annotations/Annotation") || currentPath.contains("EntitySet/Annotation/Record/PropertyValue")) && (currentPath.endsWith("Collection/String") || currentPath.endsWith("Collection/Int") || currentPath.endsWith("Collection/Bool") || currentPath.endsWith("Collection/PropertyPath")))
      annotationHandler.setValue(localPart, currentValue, currentPath);
    else if (includeAnnotations && tmpQName.equals("String") && processProperties && !StringUtils.isNullOrEmpty(currentValue)) {
      if (StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/property/annotation/string")) {
        PropertyDefinition tp = currentEntityType.properties.lastElement();
        if (tp.annotations == null)
          tp.annotations = new Vector<>();
        tp.annotations.lastElement().attributes.put("String", currentValue);
      } else if (includeAnnotations && StringUtils.equalsIgnoreCase(currentPath, "/edmx/dataservices/schema/entitytype/annotation/string")) {
        if (currentEntityType.annotations == null)
          currentEntityType.annotations = new Vector<>();
        currentEntityType.annotations.lastElement().attributes.put("String", currentValue);
      }
    }
    // The path is only trimmed while no error is set; after an error onStartElement also stops
    // appending, so the two stay consistent and all later path matches are simply skipped.
    if (parseError == null)
      currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
    // This check runs after the path is trimmed, and it ends on the closing PropertyValue, so only
    // String values inside the Transformations PropertyValue set the capability flags.
    if (inTransformations) {
      if (tmpQName.equals("PropertyValue"))
        inTransformations = false;
      else if (tmpQName.equals("String"))
        if (currentValue.equals("aggregate"))
          parseResult.aggregationSupported = true;
        else if (currentValue.equals("filter"))
          parseResult.transformSupported = true;
        else if (currentValue.equals("groupby"))
          parseResult.groupBySupported = true;
    }
  }

  private void resolvePropertyType(PropertyDefinition prop, String resolveTypeName) {
    // Edm primitive types need no lookup. Other types are found in the current schema's complex
    // types or are queued for complete.
    if (!resolveTypeName.startsWith("Edm.")) {
      if (currentSchema.complexTypes.containsKey(resolveTypeName)) {
        resolveComplexProperty(currentSchema.complexTypes.get(resolveTypeName), prop, currentEntityType);
        // A property typed by an enum gets ".Edm.String" appended to its type.
        if (prop.complexType instanceof EdmInt32Type)
          prop.type += ".Edm.String";
      } else {
        // Type not declared yet; resolved in complete
        PendingProperty pp = new PendingProperty();
        pp.entityType = currentEntityType;
        pp.property = prop;
        // The queued name has its alias replaced by the namespace, because complex types are keyed
        // by "namespace.Name".
        pp.typeName = resolveNamespace(resolveTypeName);
        pendingProperties.add(pp);
      }
    }
  }

  // The walk follows the baseType chain, so prop.complexType ends as the root of the chain; a
  // cycle in baseType would recurse without end.
  private void resolveComplexProperty(ComplexType complexType, PropertyDefinition prop, EntityDefinition entityType) {
    prop.complexType = complexType;
    if (!StringUtils.isNullOrEmpty(complexType.baseType)) {
      ComplexType complex2 = null;
      for (EntityModel tbl : metadataModel.items)
        if (tbl.complexTypes.containsKey(complexType.baseType)) {
          complex2 = tbl.complexTypes.get(complexType.baseType);
          break;
        }
      if (complex2 != null)
        resolveComplexProperty(complex2, prop, entityType);
    }
  }

  private String stripNamespacePrefix(String qName) {
    if (qName.indexOf(':') != -1)
      return qName.substring(qName.indexOf(':') + 1);
    else
      return qName;
  }

  public void close() throws ODataException {
  }

}
