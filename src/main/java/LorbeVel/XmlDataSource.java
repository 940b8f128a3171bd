package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class XmlDataSource extends ContentLoader implements Authenticator, ParameterValidator
{
    ConfigSession params;
    ArrayList<String> currencyNames;
    boolean pushNext = false;
    boolean pushErrors = false;
    ArrayList<String> results = new ArrayList<>();
    ArrayList<String> errorMessages = new ArrayList<>(); // Holds the error messages.
    int limit = 0;
    boolean includeResource = false;
    String currentUri = null;
    String[] reflectNames = null;
    String[] reflectValues = null;
    int[] reflectIndexes = null;
    String[] headerNames = null;
    String[] cookieNames = null;
    List<String> uris;
    int rowCount = 0;

    @Override
    public String getAuthUrl()
    {
        return "";
    }

    /**
    * Reads the settings and loads each configured URI.
    */
    @Override
    public void configure(ConfigSession pr) throws ConnectorException
    {
        params = pr;
        // URIs set through setUris take precedence over the "uri" settings.
        if (uris == null)
        {
            uris = readUris();
        }

        if (!StringUtils.toBoolean(params.getProperty("parsedata"), true))
        {
            // Without parsing, only the first URI is loaded; an empty URI list throws here.
            load(params, uris.get(0));
            return; // Just pass through if we aren't parsing.
        }

        boolean pageIdColumns = StringUtils.toBoolean(params.getProperty("pageidcolumns"), false);
        pushErrors = StringUtils.toBoolean(params.getProperty("pusherrorsinresultset"), false);
        includeResource = StringUtils.toBoolean(params.getProperty("includeresourcecolumns"), false);

        QueryRegistry registry = null;
        SavedIndexes state = null;
        if (pageIdColumns)
        {
            registry = (QueryRegistry) params.getObject("statestore");
            state = (SavedIndexes) registry.lookup("xmlsavedindexes");
        }
        int responseHeaders = params.getIntProperty("pushresponseheader");
        if (responseHeaders > 0)
        {
            headerNames = new String[responseHeaders];
            for (int i = 0; i < responseHeaders; i++)
            {
                String name = params.getPropertyOr("pushresponseheader", i).toLowerCase();
                headerNames[i] = name;
            }
        }

        int responseCookies = params.getIntProperty("pushresponsecookie");
        if (responseCookies > 0)
        {
            cookieNames = new String[responseCookies];
            for (int i = 0; i < responseCookies; i++)
            {
                String name = params.getPropertyOr("pushresponsecookie", i);
                cookieNames[i] = name;
            }
        }

        pushNext = StringUtils.toBoolean(params.getProperty("pushrowsnext"), false);
        limit = StringUtils.toInt(params.getProperty("Limit"), 0);
        int pageSize = StringUtils.toInt(params.getProperty("PageSize"), 1000);
        // A positive limit smaller than the page size lowers the page size; for example, a limit
        // of 50 with a page size of 1000 gives 50.
        if (limit > 0 && limit < pageSize)
        {
            pageSize = limit;
        }

        String parentTablePath = params.getProperty("parenttablepath");

        int collectionMode = PathEscaper.endMode;
        String mode = StringUtils.defaultIfEmpty(params.getProperty("collectionmode"), "DELIMITED").toUpperCase();
        if (mode.equals("PUSHEACHENTRY"))
            collectionMode = PathEscaper.startMode;

        encodingType = StringUtils.defaultIfEmpty(params.getProperty("decoding"), "NONE").toUpperCase();
        // Any decoding other than NONE turns off UTF-8 handling.
        if (!encodingType.equalsIgnoreCase("NONE"))
            this.utf8Encoding = false;
        else
            utf8Encoding = true;

        for (int i = 0; i < params.getConfig().count("currencyname"); i++)
        {
            if (currencyNames == null)
            {
                currencyNames = new ArrayList<>();
            }
            currencyNames.add(params.getPropertyOr("currencyname", i));
        }

        // Read mapping table
        Hashtable<String, String> nameMap = new Hashtable<>();

        // You must specify an elementmappath for each elementmapname, and vice versa.
        if (params.getIntProperty("elementmappath") != params.getIntProperty("elementmapname"))
            throw ErrorFactory2.create(new DataSourceException("You must specify an elementmappath for each elementmapname, and vice versa."));

        for (int i = 0; i < params.getConfig().count("elementmappath"); i++)
        {
            String name = params.getPropertyOr("elementmappath", i);
            String value = params.getPropertyOr("elementmapname", i);
            nameMap.put(name, value);
        }

        Hashtable<String, String> valueMap = new Hashtable<>();

        // You must specify an aggregatepath for each aggregatename, and vice versa.
        if (params.getIntProperty("aggregatepath") != params.getIntProperty("aggregatename"))
            throw ErrorFactory2.create(new DataSourceException("You must specify an aggregatepath for each aggregatename, and vice versa."));

        for (int i = 0; i < params.getConfig().count("aggregatepath"); i++)
        {
            String name = params.getPropertyOr("aggregatepath", i);
            String value = params.getPropertyOr("aggregatename", i);
            valueMap.put(name, value);
        }

        if (!StringUtils.isBlank(params.getProperty("resultcodexpath")))
            nameMap.put(params.getProperty("resultcodexpath"), "resultcodexpath");

        if (!StringUtils.isBlank(params.getProperty("resultsuccesscode")))
            nameMap.put(params.getProperty("resultsuccesscode"), "resultsuccesscode");

        if (!StringUtils.isBlank(params.getProperty("errormsgxpath")))
            nameMap.put(params.getProperty("errormsgxpath"), "errormsgxpath");

        if (params.getIntProperty("reflectedelementname") > 0)
        {
            if (params.getIntProperty("reflectedelementname") != params.getIntProperty("reflectedelementvalue"))
                throw ErrorFactory2.create(new DataSourceException("You must specify an reflectedelementvalue for each reflectedelementname, and vice versa."));

            int reflectCount = params.getConfig().count("reflectedelementname");
            reflectNames = new String[reflectCount];
            reflectValues = new String[reflectCount];
            for (int i = 0; i < reflectCount; i++)
            {
                reflectNames[i] = params.getPropertyOr("reflectedelementname", i);
                reflectValues[i] = params.getPropertyOr("reflectedelementvalue", i);
            }
        }

        String xmlFormat = StringUtils.defaultIfEmpty(params.getProperty("XMLFormat"), "XML").toUpperCase();
        if (!xmlFormat.equals("XML") && !xmlFormat.equals("XMLTABLE"))
            throw ErrorFactory2.create(new DataSourceException(327683, "Invalid xmlFormat specified: " + xmlFormat));

        // XMLTABLE uses outputHandler and leaves contentHandler null, so the saved-counter step
        // after loading is skipped for it.
        if (xmlFormat.equals("XMLTABLE"))
        {
            outputHandler = new XmlStreamTable(params);
            outputHandler.setListener(this);
            outputHandler.setValueMap(nameMap);
            outputHandler.setRowElement(params.getProperty("rowspath"));
            outputHandler.setColumnNamePath(params.getProperty("columnnamepath"));
            outputHandler.setColumnValuePath(params.getProperty("columnvaluepath"));
            outputHandler.setRowOffset(collectionMode);
            outputHandler.setCollectColumns(false);
            outputHandler.setItemPath(StringUtils.defaultIfEmpty(params.getProperty("qualifycolumns"), "none"));
            outputHandler.setSkipRows(StringUtils.toInt(params.getProperty("dropprefixcount"), 0));
            outputHandler.setMaxRows(StringUtils.toInt(params.getProperty("flattenrowlimit"), 0));

            Hashtable<String, String> columnNameMap = new Hashtable<>();

            if (params.getIntProperty("rowcolumnmapname") != params.getIntProperty("rowcolumnmapalias"))
                throw ErrorFactory2.create(new DataSourceException("You must specify an rowcolumnmapname for each rowcolumnmapalias, and vice versa."));

            for (int i = 0; i < params.getConfig().count("rowcolumnmapname"); i++)
            {
                String name = params.getPropertyOr("rowcolumnmapname", i);
                String value = params.getPropertyOr("rowcolumnmapalias", i);
                columnNameMap.put(name, value);
            }

            outputHandler.setNameMap(columnNameMap);
            outputHandler.configure();
        }
        else // xmlFormat.equals("XML")
        {
            contentHandler = new RowCountingXmlWriter(params);
            contentHandler.setListener(this);
            contentHandler.setGetAllRepeatElementTags(StringUtils.toBoolean(params.getProperty("getallrepeatelementtags"), false));
            contentHandler.setPushAttributes(StringUtils.toBoolean(params.getProperty("pushattributes"), false));
            contentHandler.setAcceptContentType(StringUtils.defaultIfEmpty(params.getProperty("acceptcontenttype"), ""));
            contentHandler.setIdentifyAggregates(StringUtils.toBoolean(params.getProperty("identifyaggregates"), false));
            contentHandler.setCollectionMode(collectionMode);
            char pathDelim = StringUtils.defaultIfEmpty(params.getProperty("pathdelimiter"), ".").charAt(0);
            contentHandler.setPathDelimiter(pathDelim);
            contentHandler.setValueDelimiter(StringUtils.defaultIfEmpty(params.getProperty("valuedelimiter"), ","));
            contentHandler.setQualifyColumns(StringUtils.defaultIfEmpty(params.getProperty("qualifycolumns"), "none"));
            contentHandler.setDropPrefixCount(StringUtils.toInt(params.getProperty("dropprefixcount"), 0));
            contentHandler.setFlattenRowLimit(StringUtils.toInt(params.getProperty("flattenrowlimit"), 0));
            contentHandler.setPushOuterValueRow(StringUtils.toBoolean(params.getProperty("pushoutervaluerow"), false));
            contentHandler.setSelfClosingTagsAsEmpty(StringUtils.toBoolean(params.getProperty("selfclosingtagsasempty"), false));

            ((RowCountingXmlWriter) contentHandler).setMode(StringUtils.defaultIfEmpty(params.getProperty("datamodel"), ""));

            ((RowCountingXmlWriter) contentHandler).setRowScan(false);
            ((RowCountingXmlWriter) contentHandler).setEnabled(StringUtils.toBoolean(params.getProperty("pushkeycolumn"), true));
            ((RowCountingXmlWriter) contentHandler).setIdColumn(StringUtils.defaultIfEmpty(params.getProperty("keycolumnname"), ""));
            ((RowCountingXmlWriter) contentHandler).setSeparator(StringUtils.defaultIfEmpty(params.getProperty("keycolumntabledelimiter"), ":"));
            ((RowCountingXmlWriter) contentHandler).setRootPath(parentTablePath);

            // Counters restored from the state store keep generated key indexes continuous across
            // pages.
            if (state != null)
                ((RowCountingXmlWriter) contentHandler).setCounters(state.counters);

            ArrayList<String> repeatElements = new ArrayList<String>();
            for (int i = 0; i < params.getConfig().count("repeatelement"); i++)
            {
                String name = params.getPropertyOr("repeatelement", i);
                repeatElements.add(name);
            }

            contentHandler.setNameMap(nameMap);
            contentHandler.setValueMap(valueMap);
            contentHandler.setRepeatElements(repeatElements);
        }

        // Reset the results.
        results.clear();
        errorMessages.clear();

        int urlCount = uris.size();
        // With several URIs, autoFinish is turned off so finish() runs once, in finally, after all
        // of them.
        if (urlCount > 1)
            autoFinish = false;

        try
        {
            for (int i = 0; i < urlCount; i++)
            {
                // The row count is recorded before each load; an unchanged count afterwards means
                // the URI produced no rows.
                int loadCount = rowCount;
                try
                {
                    if (contentHandler != null)
                    {
                        // The content handler is reset for each URI so state from the previous
                        // document is not carried over.
                        contentHandler.reset();
                    }
                    currentUri = uris.get(i);
                    load(params, currentUri);
                    // a document's last row is given out at its end, which a deferred finish keeps back
                    if (contentHandler != null)
                        contentHandler.complete();

                    // Track errors if requested
                    if (pushErrors)
                    {
                        if (loadError != null)
                        {
                            results.add(currentUri);
                            errorMessages.add(loadError.getMessage());
                            loadError = null; // Clear out the error, otherwise we will terminate processing with an error.
                        }
                        else if (loadCount == rowCount)
                        {
                            results.add(currentUri);
                            errorMessages.add("No results found in the file.  May be invalid XML or an incorrect XML document structure for the table.");
                        }
                    }
                }
                catch (ODataException ex)
                {
                    // With pushErrors set, a failing URI is recorded with its message and the loop
                    // continues with the next URI.
                    if (!pushErrors)
                        throw ex;// Else we fall through and continue processing.

                    results.add(currentUri);
                    errorMessages.add(ex.getMessage());
                    loadError = null; // Clear out the error, otherwise we will terminate processing with an error.
                }
            }
        }
        finally
        {
            finish();
        }

        // Saves the counters for the next page; this applies only to XML format with pageidcolumns
        // on.
        if (registry != null && contentHandler != null)
        {
            state = new SavedIndexes();
            state.counters = ((RowCountingXmlWriter) contentHandler).getCounters();
            registry.register("xmlsavedindexes", state);
        }

        // An error not cleared by pushErrors handling is thrown after finish().
        if (loadError != null)
            throw loadError;
    }

    @Override
    public void onCommand(ConfigSession values) throws ODataException
    {
        // rowCount is never reset here, so the rowCount == 1 checks below apply only to the first
        // row across all URIs.
        rowCount++;
        Parameters parameters = params.getSettings();

        if (rowCount == 1)
        {
            if (parameters.getMap().containsKey("resultcodexpath"))
            {
                // The first row is checked against the expected result code; a mismatch throws
                // with the errormsgxpath value. If only errormsgxpath is present, the first row
                // always throws.
                if (!parameters.getValue("resultcodexpath", 0).toLowerCase().equals(values.getProperty("resultsuccesscode").toLowerCase()))
                    throw ErrorFactory2.create(new DataSourceException(327685, parameters.getValue("errormsgxpath", 0)));
            }
            else if (parameters.getMap().containsKey("errormsgxpath"))
            {
                throw ErrorFactory2.create(new DataSourceException(327685, parameters.getValue("errormsgxpath", 0)));
            }
        }

        if (pushNext)
        {
            parameters.setProperty("rows@next", StringUtils.intToString(rowCount));
        }
        
        if(headerNames != null && streamLoader != null)
        {
            Hashtable<String, String> responseHeaders = streamLoader.getHeaders();
            for(String name : headerNames)
            {
                // A header missing from the response is stored as null. Header names were
                // lowercased when read, but cookie names keep their case.
                parameters.setValue("header:" + name, responseHeaders.get(name));
            }
        }
        
        if(cookieNames != null && streamLoader != null)
        {
            Hashtable<String, String> responseCookies = streamLoader.getCookies();
            for(String name : cookieNames)
            {
                parameters.setValue("cookie:" + name, responseCookies.get(name));
            }
        }
        
        if(includeResource)
            parameters.setValue(XmlDataMapper.RESOURCE_URI_COLUMN.toLowerCase(), currentUri);

        // On the first row, the reflected values are set by name and their indexes are cached.
        // Later rows set them by cached index.
        if (reflectValues != null)
        {
            // The first time through we need to map the index for faster lookups.
            if (rowCount == 1)
            {
                reflectIndexes = new int[reflectValues.length];
                for (int i = 0; i < reflectNames.length; i++)
                {
                    parameters.setValue(reflectNames[i], reflectValues[i]);
                    reflectIndexes[i] = parameters.getInt(ItemUtils.normalize(reflectNames[i]));
                }
            }
            else
            {
                // Clears name so we won't step on parameters set in XML stream
                // with the same name.
                reflectNames = null;
                for (int i = 0; i < reflectValues.length; i++)
                {
                    parameters.setValueAt(reflectIndexes[i], reflectValues[i]);
                }
            }
        }

        if (currencyNames != null)
        {
            for (String name : currencyNames)
            {
                String value = parameters.getValue(name);
                // Currency columns are converted with StringUtils.toPlainAmount only when they are non-blank.
                if (!StringUtils.isBlank(value))
                {
                    parameters.setValue(name, StringUtils.toPlainAmount(value));
                }
            }
        }
        // Saves the updated parameters for this row.
        params.save();
    }

    public ArrayList<String> getResults()
    {
        return this.results;
    }

    public ArrayList<String> getErrorMessages()
    {
        return this.errorMessages;
    }

    public void setUris(ArrayList<String> uris)
    {
        this.uris = uris;
    }
    
    /**
     * Reads each "uri" setting in order; a zero count gives an empty list.
     */
    private List<String> readUris() throws ODataException
    {
        List<String> uris = new ArrayList<String>();
        int uriParamCount = params.getIntProperty("uri");
        for (int i = 0; i < uriParamCount; i++)
        {
            String uriValue = params.getPropertyOr("uri", i);
            uris.add(uriValue);
        }

        return uris;
    }
}
