package LorbeVel;

public class ConnectionDefaults
{
  /** Connection properties and the request parameter each one is copied to. */
  private static final String[][] GENERIC = {
    {"FirewallType", "firewall_type"}, {"FirewallServer", "firewall_server"}, {"FirewallPort", "firewall_port"},
    {"FirewallUser", "firewall_user"}, {"FirewallPassword", "firewall_password"},
    {"ProxyAutoDetect", "proxy_auto"}, {"ProxyServer", "proxy_server"}, {"ProxyPort", "proxy_port"},
    {"ProxyUser", "proxy_user"}, {"ProxyPassword", "proxy_password"}, {"ProxyAuthScheme", "proxy_authscheme"},
    {"ProxySSLType", "proxy_ssltype"}, {"ProxyExceptions", "proxy_exceptions"},
    {"Timeout", "timeout"}, {"SSLServerCert", "sslcert"}, {"UsePlatformSSLValidator", "UsePlatformSSLValidator"},
    {"JavaTrustStorePath", "JavaTrustStorePath"}, {"JavaTrustStoreType", "JavaTrustStoreType"},
    {"JavaTrustStoreProvider", "JavaTrustStoreProvider"}, {"JavaTrustStorePassword", "JavaTrustStorePassword"}};

  /**
   * Copies the generic (firewall, proxy, timeout, SSL) connection properties into result, each one
   * only when result does not already have it.
   */
  public static void apply(Parameters result, SchemaAccess connection) throws ODataException
  {
    for (String[] pair : GENERIC) {
      String value = connection.getProperty(pair[0]);
      if (StringUtils.isNullOrEmpty(result.get(pair[1])) && !StringUtils.isNullOrEmpty(value)) {
        result.set(pair[1], value);
      }
    }
  }

  /**
   * Copies connection properties into result, and each one only when result does not already have
   * it. A value already in result always wins.
   */
  public static void applyDefaults(ConfigSession connectionParams, Parameters result) throws ODataException
  {
    SchemaAccess params = (SchemaAccess)connectionParams.getObject("connection");
    apply(result, params);
    // Uses the resolved location, not the raw Location text, whenever Location is set.
    if ((StringUtils.isNullOrEmpty(result.get("filelocation"))) && (!StringUtils.isNullOrEmpty(params.getProperty("Location")))) {
      result.set("filelocation", ((Connection2)params).getResolvedLocation());
    }
    if ((StringUtils.isNullOrEmpty(result.get("backwardscompatibilitymode"))) && 
      (!StringUtils.isNullOrEmpty(params.getProperty("BackwardsCompatibilityMode")))) {
      result.set("backwardscompatibilitymode", params.getProperty("BackwardsCompatibilityMode"));
    }

    // Always overwritten from URISeparator, so no earlier value survives; the default is a comma.
    result.set("uriseparator", params.getProperty("URISeparator"));
    if (result.get("uriseparator") == null) {
      result.set("uriseparator", ",");
    }

    // Runs after the separator is set and before the settings below that read the data source URI.
    PathUtils.prepareConnection(connectionParams, result, (Connection2)params);

    // Takes the first that is set: an xpath already in result, then the JSONPath property, then
    // the XPath property.
    if (StringUtils.isNullOrEmpty(result.get("jsonpath"))) {
      if (!StringUtils.isNullOrEmpty(result.get("xpath"))) {
        result.set("jsonpath", result.get("xpath"));
      } else if (!StringUtils.isNullOrEmpty(params.getProperty("JSONPath"))) {
        result.set("jsonpath", params.getProperty("JSONPath"));
      } else if (!StringUtils.isNullOrEmpty(params.getProperty("XPath"))) {
        result.set("jsonpath", params.getProperty("XPath"));
      }
    }

    if ((StringUtils.isNullOrEmpty(result.get("flattenarrays"))) && (!StringUtils.isNullOrEmpty(params.getProperty("FlattenArrays")))) {
      result.set("flattenarrays", params.getProperty("FlattenArrays"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("flattenobjects"))) && (!StringUtils.isNullOrEmpty(params.getProperty("FlattenObjects")))) {
      result.set("flattenobjects", params.getProperty("FlattenObjects"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("qualifycolumns"))) && (!StringUtils.isNullOrEmpty(params.getProperty("QualifyColumns")))) {
      result.set("qualifycolumns", params.getProperty("QualifyColumns"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("dropprefixcount"))) && (!StringUtils.isNullOrEmpty(params.getProperty("DropPrefixCount")))) {
      result.set("dropprefixcount", params.getProperty("DropPrefixCount"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("datamodel"))) && (!StringUtils.isNullOrEmpty(params.getProperty("DataModel")))) {
      // Upper-cased before checking, so "relational" is accepted and stored as "RELATIONAL"; any
      // other value throws.
      String dataModel = params.getProperty("DataModel").toUpperCase();
      if ((!dataModel.equals("DOCUMENT")) && (!dataModel.equals("FLATTENEDDOCUMENTS")) && 
        (!dataModel.equals("RELATIONAL"))) {
        throw ErrorFactory2.wrap(
          new DataSourceException(ErrorCode.DATA_SOURCE, 327683, "Invalid DataModel Specified: " + dataModel));
      }

      result.set("datamodel", dataModel);
    }

    if ((StringUtils.isNullOrEmpty(result.get("jsonformat"))) && (!StringUtils.isNullOrEmpty(params.getProperty("JSONFormat")))) {
      // Same rule as DataModel: one of JSON, JSONROWS or LDJSON, in any case; anything else
      // throws.
      String jsonFormat = params.getProperty("JSONFormat").toUpperCase();
      if ((!jsonFormat.equals("JSON")) && (!jsonFormat.equals("JSONROWS")) && (!jsonFormat.equals("LDJSON"))) {
        throw ErrorFactory2.wrap(
          new DataSourceException(ErrorCode.DATA_SOURCE, 327683, "Invalid JSONFormat Specified: " + jsonFormat));
      }

      result.set("jsonformat", jsonFormat);
    }

    if ((StringUtils.isNullOrEmpty(result.get("rowscandepth"))) && (!StringUtils.isNullOrEmpty(params.getProperty("RowScanDepth")))) {
      result.set("rowscandepth", params.getProperty("RowScanDepth"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("pagesize"))) && (!StringUtils.isNullOrEmpty(params.getProperty("PageSize")))) {
      result.set("pagesize", params.getProperty("PageSize"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("supportnativedatatype"))) && (!StringUtils.isNullOrEmpty(params.getProperty("SupportNativeDataType")))) {
      result.set("supportnativedatatype", params.getProperty("SupportNativeDataType"));
    }

    // The key here is mixed case, unlike the rest. Only the first URI of a comma-separated data
    // source list is used to pick the folder and build the path.
    if (StringUtils.isNullOrEmpty(result.get("MetadataDiscoveryURI"))) {
      String datasourceUri = PathUtils.getDataSourceUri(params, result);
      String[] uris = StringUtils.split(datasourceUri, false, ",", false);
      String dataSourceUri = (uris == null) || (uris.length == 0) ? null : uris[0];
      StorageProvider folder = StorageTypes.storageTypeFromUri(dataSourceUri, params);
      String value = PathUtils.resolveRelativeUri(folder, dataSourceUri, 
        params.getProperty("MetadataDiscoveryURI"));
      if (!StringUtils.isNullOrEmpty(value)) {
        result.set("MetadataDiscoveryURI", value);
      }
    }

    if ((StringUtils.isNullOrEmpty(result.get("tableidentificationoptions"))) && (!StringUtils.isNullOrEmpty(params.getProperty("TableIdentificationOptions")))) {
      // These option values are stored upper-cased; the others keep their case.
      result.set("tableidentificationoptions", params.getProperty("TableIdentificationOptions").toUpperCase());
    }

    if ((StringUtils.isNullOrEmpty(result.get("pushkeycolumn"))) && (!StringUtils.isNullOrEmpty(params.getProperty("PushKeyColumn")))) {
      result.set("pushkeycolumn", params.getProperty("PushKeyColumn").toUpperCase());
    }

    if ((StringUtils.isNullOrEmpty(result.get("keycolumnname"))) && (!StringUtils.isNullOrEmpty(params.getProperty("KeyColumnName")))) {
      result.set("keycolumnname", params.getProperty("KeyColumnName"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("columnprefixdelimiter"))) && (!StringUtils.isNullOrEmpty(params.getProperty("ColumnPrefixDelimiter")))) {
      result.set("columnprefixdelimiter", params.getProperty("ColumnPrefixDelimiter"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("prefixcolumns"))) && (!StringUtils.isNullOrEmpty(params.getProperty("PrefixColumns")))) {
      result.set("prefixcolumns", params.getProperty("PrefixColumns").toUpperCase());
    }

    if ((StringUtils.isNullOrEmpty(result.get("pathdelimiter"))) && (!StringUtils.isNullOrEmpty(params.getProperty("PathDelimiter")))) {
      result.set("pathdelimiter", params.getProperty("PathDelimiter"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("pushrepeatelementname"))) && (!StringUtils.isNullOrEmpty(params.getProperty("PushRepeatElementName")))) {
      result.set("pushrepeatelementname", params.getProperty("PushRepeatElementName"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("roottablename"))) && (!StringUtils.isNullOrEmpty(params.getProperty("TableName")))) {
      result.set("roottablename", params.getProperty("TableName"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("enablepaging"))) && (!StringUtils.isNullOrEmpty(params.getProperty("enablepaging")))) {
      result.set("enablepaging", params.getProperty("enablepaging"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("escapexpathcharacters"))) && (!StringUtils.isNullOrEmpty(params.getProperty("escapexpathcharacters")))) {
      result.set("escapexpathcharacters", params.getProperty("escapexpathcharacters"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("sortjsonobjects"))) && (!StringUtils.isNullOrEmpty(params.getProperty("sortjsonobjects")))) {
      result.set("sortjsonobjects", params.getProperty("sortjsonobjects"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("sorttablecolumns"))) && (!StringUtils.isNullOrEmpty(params.getProperty("sorttablecolumns")))) {
      result.set("sorttablecolumns", params.getProperty("sorttablecolumns"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("sorttablecolumnsordinal"))) && (!StringUtils.isNullOrEmpty(params.getProperty("sorttablecolumnsordinal")))) {
      result.set("sorttablecolumnsordinal", params.getProperty("sorttablecolumnsordinal"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("includeresourcecolumns"))) && (!StringUtils.isNullOrEmpty(params.getProperty("includeresourcecolumns")))) {
      result.set("includeresourcecolumns", params.getProperty("includeresourcecolumns"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("encodepostdata"))) && (!StringUtils.isNullOrEmpty(params.getProperty("encodepostdata")))) {
      result.set("encodepostdata", params.getProperty("encodepostdata"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("generateschemaoptions"))) && (!StringUtils.isNullOrEmpty(params.getProperty("generateschemaoptions")))) {
      result.set("generateschemaoptions", params.getProperty("generateschemaoptions"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("typedetectionscheme"))) && (!StringUtils.isNullOrEmpty(params.getProperty("typedetectionscheme")))) {
      result.set("typedetectionscheme", params.getProperty("typedetectionscheme"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("flattenrowlimit"))) && (!StringUtils.isNullOrEmpty(params.getProperty("flattenrowlimit")))) {
      result.set("flattenrowlimit", params.getProperty("flattenrowlimit"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("pushrowsfornullrepeat"))) && (!StringUtils.isNullOrEmpty(params.getProperty("pushrowsfornullrepeat")))) {
      result.set("pushrowsfornullrepeat", params.getProperty("pushrowsfornullrepeat"));
    }

    // Each of these three values is also added under a second key, but only when the first key was
    // empty.
    String resultCodePath = params.getProperty("resultcodexpath");
    if ((StringUtils.isNullOrEmpty(result.get("resultcodexpath"))) && (!StringUtils.isNullOrEmpty(resultCodePath))) {
      result.set("resultcodexpath", resultCodePath);
      result.put("errorcodepath", resultCodePath);
    }

    String resultSuccessCode = params.getProperty("resultsuccesscode");
    if ((StringUtils.isNullOrEmpty(result.get("resultsuccesscode"))) && (!StringUtils.isNullOrEmpty(resultSuccessCode))) {
      result.set("resultsuccesscode", resultSuccessCode);
      result.put("successcodepath", resultSuccessCode);
    }

    String errorMsgPath = params.getProperty("errormsgxpath");
    if ((StringUtils.isNullOrEmpty(result.get("errormsgxpath"))) && (!StringUtils.isNullOrEmpty(errorMsgPath))) {
      result.set("errormsgxpath", errorMsgPath);
      result.put("errormessagepath", errorMsgPath);
    }

    if ((StringUtils.isNullOrEmpty(result.get("accept"))) && (!StringUtils.isNullOrEmpty(params.getProperty("Accept")))) {
      result.set("accept", params.getProperty("Accept"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("acceptcontenttype"))) && (!StringUtils.isNullOrEmpty(params.getProperty("AcceptContentType")))) {
      result.set("acceptcontenttype", params.getProperty("AcceptContentType"));
    }

    if ((StringUtils.isNullOrEmpty(result.get("ignorecontenttype"))) && (!StringUtils.isNullOrEmpty(params.getProperty("ignorecontenttype")))) {
      // Checks the property named ignorecontenttype but copies the one named IgnoreContentType.
      result.set("ignorecontenttype", params.getProperty("IgnoreContentType"));
    }

    // maps the redirect policy to 0 (never), 1 (always) or 2 (same scheme only)
    if ((StringUtils.isNullOrEmpty(result.get("followredirects"))) && (!StringUtils.isNullOrEmpty(params.getProperty("FollowRedirects")))) {
      String FollowRedirects = params.getProperty("FollowRedirects");
      // Matching is exact, so "false" or any other value leaves followredirects unset.
      if ((StringUtils.areEqual(FollowRedirects, "False")) || (StringUtils.areEqual(FollowRedirects, "Never"))) {
        result.set("followredirects", "0");
      } else if ((StringUtils.areEqual(FollowRedirects, "True")) || (StringUtils.areEqual(FollowRedirects, "Always"))) {
        result.set("followredirects", "1");
      } else if (StringUtils.areEqual(FollowRedirects, "SameScheme")) {
        result.set("followredirects", "2");
      }
    }
  }
}
