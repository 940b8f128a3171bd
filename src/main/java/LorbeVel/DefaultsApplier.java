package LorbeVel;

/**
 * Default Values for XML Specific options
 */
public class DefaultsApplier
{
    /**
     * Fills in each option from the connection properties, but only where params has no value yet,
     * so values the caller set explicitly take precedence.
     */
    public static void applyDefaults(ConfigSession session, Parameters params)
        throws ConnectorException
    {
        // The session must hold a SchemaAccess under "connection"; Location and paths also require
        // it to be a Connection2.
        SchemaAccess con = (SchemaAccess)session.getObject("connection");

        // Apply Generic Connection Defaults first
        ConnectionDefaults.apply(params, con);

        // connectionid is overwritten unconditionally whenever the property is set.
        if (StringUtils.isNullOrEmpty(con.getProperty("_userconnection")) == false)
        {
            params.set("connectionid", con.getProperty("_userconnection"));
        }

        if (StringUtils.isNullOrEmpty(params.get("filelocation")) &&
            StringUtils.isNullOrEmpty(con.getProperty("Location")) == false)
        {
            params.set("filelocation", ((Connection2)con).getLocation());
        }

        if (StringUtils.isNullOrEmpty(params.get("backwardscompatibilitymode")) &&
            StringUtils.isNullOrEmpty(con.getProperty(
            "BackwardsCompatibilityMode")) == false)
        {
            params.set("backwardscompatibilitymode", con.getProperty(
                "BackwardsCompatibilityMode"));
        }

        // uriseparator is always replaced with the connection value, and defaults to a comma only
        // when that is null.
        params.set("uriseparator", con.getProperty("URISeparator"));
        if (params.get("uriseparator") == null)
            params.set("uriseparator", ",");

        // Runs before the remaining defaults, which are therefore applied after the connection has
        // been prepared.
        PathUtils.prepareConnection(session, params, (Connection2)con);

        if (StringUtils.isNullOrEmpty(params.get("xpath")) &&
            StringUtils.isNullOrEmpty(con.getProperty("XPath")) == false)
        {
            params.set("xpath", con.getProperty("XPath"));
        }

        if (StringUtils.isNullOrEmpty(params.get("flattenarrays")) &&
            StringUtils.isNullOrEmpty(con.getProperty("FlattenArrays")) == false)
        {
            params.set("flattenarrays", con.getProperty("FlattenArrays"));
        }

        if (StringUtils.isNullOrEmpty(params.get("flattenobjects")) &&
            StringUtils.isNullOrEmpty(con.getProperty("FlattenObjects")) == false)
        {
            params.set("flattenobjects", con.getProperty("FlattenObjects"));
        }

        if (StringUtils.isNullOrEmpty(params.get("qualifycolumns")) &&
            StringUtils.isNullOrEmpty(con.getProperty("QualifyColumns")) == false)
        {
            params.set("qualifycolumns", con.getProperty("QualifyColumns"));
        }

        if (StringUtils.isNullOrEmpty(params.get("dropprefixcount")) &&
            StringUtils.isNullOrEmpty(con.getProperty("DropPrefixCount")) == false)
        {
            params.set("dropprefixcount", con.getProperty("DropPrefixCount"));
        }

        if (StringUtils.isNullOrEmpty(params.get("datamodel")) &&
            StringUtils.isNullOrEmpty(con.getProperty("DataModel")) == false)
        {
            // DataModel is uppercased and must match one of the three models, otherwise an error
            // is thrown.
            String model = con.getProperty("DataModel").toUpperCase();
            if (model.toUpperCase().equals(XmlQueryBase.DOCUMENT_MODEL) ||
                model.toUpperCase().equals(XmlQueryBase.FLATTENED_DOCUMENTS_MODEL) ||
                model.toUpperCase().equals(XmlQueryBase.RELATIONAL_MODEL))
            {
                params.set("datamodel", model);
            }
            else
            {
                throw ExceptionWrapper.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE,
                    327683,
                    "Invalid DataModel Specified: " + model));
            }
        }

        if (StringUtils.isNullOrEmpty(params.get("pushattributes")) &&
            StringUtils.isNullOrEmpty(con.getProperty("PushAttributes")) == false)
        {
            params.set("pushattributes", con.getProperty("PushAttributes"));
        }

        if (StringUtils.isNullOrEmpty(params.get("xmlformat")) &&
            StringUtils.isNullOrEmpty(con.getProperty("XMLFormat")) == false)
        {
            // XMLFormat is accepted only as XML or XMLTABLE, compared without regard to case.
            String model = con.getProperty("XMLFormat").toUpperCase();
            if (model.equals("XML") || model.equals("XMLTABLE"))
                params.set("xmlformat", model);
            else
                throw ExceptionWrapper.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE,
                    327683,
                    "Invalid XMLFormat Specified: " + model));
        }

        if (StringUtils.isNullOrEmpty(params.get("rowscandepth")) &&
            StringUtils.isNullOrEmpty(con.getProperty("RowScanDepth")) == false)
        {
            params.set("rowscandepth", con.getProperty("RowScanDepth"));
        }

        if (StringUtils.isNullOrEmpty(params.get("pagesize")) &&
            StringUtils.isNullOrEmpty(con.getProperty("PageSize")) == false)
        {
            params.set("pagesize", con.getProperty("PageSize"));
        }

        if (StringUtils.isNullOrEmpty(params.get("typedetectionscheme")) &&
            StringUtils.isNullOrEmpty(con.getProperty("typedetectionscheme")) == false)
        {
            params.set("typedetectionscheme", con.getProperty("typedetectionscheme"));
        }

        if (StringUtils.isNullOrEmpty(params.get("supportnativedatatype")) &&
            StringUtils.isNullOrEmpty(con.getProperty("supportnativedatatype")) == false)
        {
            params.set("supportnativedatatype", con.getProperty("supportnativedatatype"));
        }

        // The discovery URI is resolved against the first comma-separated data source URI; when
        // there is none, base is null.
        if (StringUtils.isNullOrEmpty(params.get("MetadataDiscoveryURI")))
        {
            String fullPath = PathUtils.getDataSourceUri(con, params);
            String[] tokens = null;

            tokens = StringUtils.split(fullPath, false, ",", false);

            String base = null;

            if (tokens != null && tokens.length != 0)
                base = tokens[0];

            String path = PathUtils.resolveRelativeUri
                (StorageTypes.storageTypeFromUri(base, con), base,
                con.getProperty("MetadataDiscoveryURI"));

            if (StringUtils.isNullOrEmpty(path) == false)
            {
                params.set("MetadataDiscoveryURI", path);
            }
        }


        if (StringUtils.isNullOrEmpty(params.get("tableidentificationoptions")) &&
            StringUtils.isNullOrEmpty(con.getProperty("TableIdentificationOptions")) == false)
        {
            // These options are stored uppercased so that later comparisons do not depend on case.
            params.set("tableidentificationoptions", con.getProperty(
                "TableIdentificationOptions").toUpperCase());
        }

        if (StringUtils.isNullOrEmpty(params.get("pushkeycolumn")) &&
            StringUtils.isNullOrEmpty(con.getProperty("PushKeyColumn")) == false)
        {
            params.set("pushkeycolumn", con.getProperty("PushKeyColumn").toUpperCase());
        }

        if (StringUtils.isNullOrEmpty(params.get("keycolumnname")) &&
            StringUtils.isNullOrEmpty(con.getProperty("KeyColumnName")) == false)
        {
            params.set("keycolumnname", con.getProperty("KeyColumnName"));
        }

        if (StringUtils.isNullOrEmpty(params.get("columnprefixdelimiter")) &&
            StringUtils.isNullOrEmpty(con.getProperty("ColumnPrefixDelimiter")) == false)
        {
            params.set("columnprefixdelimiter", con.getProperty(
                "ColumnPrefixDelimiter"));
        }

        if (StringUtils.isNullOrEmpty(params.get("prefixcolumns")) &&
            StringUtils.isNullOrEmpty(con.getProperty("PrefixColumns")) == false)
        {
            params.set("prefixcolumns", con.getProperty("PrefixColumns").toUpperCase());
        }

        if (StringUtils.isNullOrEmpty(params.get("pathdelimiter")) &&
            StringUtils.isNullOrEmpty(con.getProperty("PathDelimiter")) == false)
        {
            params.set("pathdelimiter", con.getProperty("PathDelimiter"));
        }

        if (StringUtils.isNullOrEmpty(params.get("identifyaggregates")) &&
            StringUtils.isNullOrEmpty(con.getProperty("IdentifyAggregates")) == false)
        {
            params.set("identifyaggregates", con.getProperty("IdentifyAggregates"));
        }

        if (StringUtils.isNullOrEmpty(params.get("roottablename")) &&
            StringUtils.isNullOrEmpty(con.getProperty("TableName")) == false)
        {
            params.set("roottablename", con.getProperty("TableName"));
        }

        if (StringUtils.isNullOrEmpty(params.get("enablepaging")) &&
            StringUtils.isNullOrEmpty(con.getProperty("enablepaging")) == false)
        {
            params.set("enablepaging", con.getProperty("enablepaging"));
        }

        if (StringUtils.isNullOrEmpty(params.get("sorttablecolumns")) &&
            StringUtils.isNullOrEmpty(con.getProperty("sorttablecolumns")) == false)
        {
            params.set("sorttablecolumns", con.getProperty("sorttablecolumns"));
        }

        if (StringUtils.isNullOrEmpty(params.get("sorttablecolumnsordinal")) &&
            StringUtils.isNullOrEmpty(con.getProperty("sorttablecolumnsordinal")) == false)
        {
            params.set("sorttablecolumnsordinal", con.getProperty("sorttablecolumnsordinal"));
        }

        if (StringUtils.isNullOrEmpty(params.get("includeresourcecolumns")) &&
            StringUtils.isNullOrEmpty(con.getProperty("includeresourcecolumns")) == false)
        {
            params.set("includeresourcecolumns", con.getProperty("includeresourcecolumns"));
        }

        if (StringUtils.isNullOrEmpty(params.get("generateschemaoptions")) &&
            StringUtils.isNullOrEmpty(con.getProperty("generateschemaoptions")) == false)
        {
            params.set("generateschemaoptions", con.getProperty(
                "generateschemaoptions"));
        }

        if (StringUtils.isNullOrEmpty(params.get("ignorecontenttype")) &&
            StringUtils.isNullOrEmpty(con.getProperty("IgnoreContentType")) == false)
        {
            params.set("ignorecontenttype", con.getProperty("IgnoreContentType"));
        }

        if (StringUtils.isNullOrEmpty(params.get("flattenrowlimit")) &&
            StringUtils.isNullOrEmpty(con.getProperty("flattenrowlimit")) == false)
        {
            params.set("flattenrowlimit", con.getProperty("flattenrowlimit"));
        }

        if (StringUtils.isNullOrEmpty(params.get("selfclosingtagsasempty")) &&
            StringUtils.isNullOrEmpty(con.getProperty("selfclosingtagsasempty")) == false)
        {
            params.set("selfclosingtagsasempty", con.getProperty("selfclosingtagsasempty"));
        }

        if (StringUtils.isNullOrEmpty(params.get("accept")) &&
            StringUtils.isNullOrEmpty(con.getProperty("Accept")) == false)
        {
            params.set("accept", con.getProperty("Accept"));
        }

        if (StringUtils.isNullOrEmpty(params.get("acceptcontenttype")) &&
            StringUtils.isNullOrEmpty(con.getProperty("AcceptContentType")) == false)
        {
            params.set("acceptcontenttype", con.getProperty("AcceptContentType"));
        }

        if (StringUtils.isNullOrEmpty(params.get("encodepostdata")) &&
            StringUtils.isNullOrEmpty(con.getProperty("encodepostdata")) == false)
        {
            params.set("encodepostdata", con.getProperty("encodepostdata"));
        }

        if (StringUtils.isNullOrEmpty(params.get("followredirects")) &&
                StringUtils.isNullOrEmpty(con.getProperty("FollowRedirects")) == false)
        {
            // Maps the redirect setting to 0 for never, 1 for always and 2 for same scheme;
            // unknown values leave the option unset.
            String f = con.getProperty("FollowRedirects");
            if (StringUtils.equalsIgnoreCase(f, "False") ||
                    StringUtils.equalsIgnoreCase(f, "Never"))
                params.set("followredirects", "0");
            else if (StringUtils.equalsIgnoreCase(f, "True") ||
                    StringUtils.equalsIgnoreCase(f, "Always"))
                params.set("followredirects", "1");
            else if (StringUtils.equalsIgnoreCase(f, "SameScheme"))
                params.set("followredirects", "2");
        }
    }
}
