package LorbeVel;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Deserializes the response of the service document.
 */
public class ServiceDocumentParser extends ODataConnector implements ContentProcessor, OutputSink, JsonEventHandler
{
    private XmlStreamWriter xmlWriter = null;
    private JsonReaderWrapper jsonWriter = null;

    private String currentPath = "";

    private ODataException pendingError = null;

    private Vector<FeedEntry> entries = new Vector<FeedEntry>();
    private String textBuffer = "";

    private boolean pendingHeaders = false;
    private HttpRequestExecutor headerSource = null;

    private FeedEntry currentEntry = new FeedEntry();
    private boolean collecting = false;
    private boolean emitEntries = true;

    private HashSet<String> nameFilter = null;

    /**
     * Creates the parser object.
     * @param config ODataConnector credentials.
     */
    public ServiceDocumentParser(ConfigSession config) throws ConnectorException
    {
        this.config = config;

        xmlWriter = new XmlStreamWriter();
        xmlWriter.setListener(this);
        xmlWriter.setOptionB(false);
        xmlWriter.setOptionC(false);
        xmlWriter.unquoteName("CacheContent=false");

        jsonWriter = new JsonReaderWrapper();
        jsonWriter.setCallback(this);
        jsonWriter.setStrict(false);
        jsonWriter.getStringProperty("CacheContent=false");
    }

    @Override
    public void setCharset(String charset)
    {
        xmlWriter.unquoteName("Charset=" + charset);
        jsonWriter.getStringProperty("Charset=" + charset);
    }

    @Override
    public void setContentType(String format)
    {
        // "json" is matched case-insensitively, but "xml" and "atom" only in lower case. Any other
        // value passes through unchanged, and writeChars then rejects it.
        if (!StringUtils.isNullOrEmpty(format) && format.toLowerCase().contains("json"))
            this.format = "JSON";
        else if (!StringUtils.isNullOrEmpty(format) && (format.contains("xml") || format.contains("atom")))
            this.format = "XML";
        else
            this.format = format;
    }

    @Override
    public void setIncludeHeaders(boolean pendingHeaders)
    {
        this.pendingHeaders = pendingHeaders;
    }

    @Override
    public void setResponse(HttpRequestExecutor headerSource)
    {
        this.headerSource = headerSource;
    }

    @Override
    public void characters(char[] chars, int start, int length)
    {
        // Once an error is recorded, all further input is dropped. finishEntries rethrows that
        // first error.
        if (pendingError != null)
            return;

        // Any format other than "JSON" or "XML" is recorded as a pending error here and thrown
        // later by finishEntries, not at this point.
        if (format.equals("JSON"))

        {
            jsonWriter.appendChars(chars, start, length);
            // finish() runs once in finishEntries, after every chunk has been handed to the JSON
            // reader.
        }
        else if (format.equals("XML"))

        {
            xmlWriter.write(chars, start, length);
        }
        else
        {
            pendingError = ErrorFactory.create(
                    ErrorCategory.METADATA, 327685, "Invalid markup. Expected xml or json, but instead found [{0}].", format);
        }
    }

    public void writeText(String text) throws ODataException
    {
        characters(text.toCharArray(), 0, text.length());
    }

    public void setEmitEntries(boolean emitEntries)
    {
        this.emitEntries = emitEntries;
    }

    @Override
    public void setRequestUrl(String data)
    {
    }

    public void finishEntries() throws ODataException
    {
        if (pendingError == null && "JSON".equals(format))
            jsonWriter.finish();

        if (pendingError != null)
            throw pendingError;

        // In collecting mode the feed itself becomes an entry. onStartElement sets currentEntry to
        // null when a listed entry already has the same href, so it is never added twice.
        if (collecting && currentEntry != null)

        {
            currentEntry.href = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;

            if (StringUtils.isNullOrEmpty(currentEntry.name))

            {
                String name = currentEntry.href.substring(currentEntry.href.lastIndexOf('/') + 1);
                // A query string is cut off the name, so "Orders?x=1" becomes "Orders".
                if (name.contains("?"))
                    name = name.substring(0, name.indexOf("?"));

                currentEntry.name = name;
            }

            entries.add(currentEntry);
        }

        if (emitEntries)

        {
            if (nameFilter != null && nameFilter.size() > 0)

            {
                // The loop walks backwards so removeElementAt does not shift entries that have not
                // been checked yet. An empty or null filter keeps every entry.
                for (int i = entries.size() - 1; i >= 0; i--)
                    if (!nameFilter.contains(entries.get(i).name))
                        entries.removeElementAt(i);
            }

            entries = sortByName(entries);

            for (int i = 0; i < entries.size(); i++)

            {
                Enumeration attributeKeys = entries.elementAt(i).attributes.keys();
                while (attributeKeys.hasMoreElements())
                {
                    String key = (String)attributeKeys.nextElement();
                    writeProperty(key, entries.elementAt(i).attributes.get(key));
                }

                // add the values.
                writeProperty("href", entries.elementAt(i).href);
                writeProperty("name", entries.elementAt(i).name);
                writeProperty("title", entries.elementAt(i).title);
                writeProperty("kind", entries.elementAt(i).kind);
                writeProperty("contenttype", format);

                Hashtable headers = null;
                Hashtable cookies = null;
                // Response headers and cookies go out with the first emitted entry only, because
                // the flag is cleared after it is read.
                if (pendingHeaders)

                {
                    headers = headerSource.getResponseHeaders();
                    cookies = headerSource.getCookies();
                    pendingHeaders = false;
                }

                // Header indexes start at 1. All cookies are joined into one "a=1; b=2" value
                // under the next free index, after the real headers.
                int headerCount = 0;
                if (headers != null)

                {
                    for (Enumeration headerNames = headers.keys(); headerNames.hasMoreElements();)

                    {
                        headerCount += 1;

                        String key = (String)headerNames.nextElement();

                        writeIndexedProperty("odata:header_name", key, headerCount);
                        writeIndexedProperty("odata:header_value", (String)headers.get(key), headerCount);
                    }
                }

                if (cookies != null)

                {
                    StringBuilder cookieValues = new StringBuilder();
                    for (Enumeration cookieNames = cookies.keys(); cookieNames.hasMoreElements();)

                    {
                        String cookieName = (String)cookieNames.nextElement();
                        cookieValues.append(cookieValues.length() > 0 ? "; " : "").append(cookieName).append("=").append(cookies.get(
                                cookieName));
                    }

                    headerCount += 1;

                    writeIndexedProperty("odata:header_name", "cookies", headerCount);
                    writeIndexedProperty("odata:header_value", cookieValues.toString(), headerCount);
                }

                // One save per entry. The properties written above belong to that saved record.
                flushEntry();

                if (pendingError != null)
                    throw pendingError;
            }
        }
    }

    @Override
    public void onCharacters(String data)
    {
        if (pendingError == null)
        {
            textBuffer += data;
        }
    }

    @Override
    public void onDocType(String rootElement)
    {
    }

    @Override
    public void onEntityDecl(String name)
    {
    }

    @Override
    public void onErrorCode(int code, String message)
    {
    }

    @Override
    public void onAttributeList(String elementName, String[] attList)
    {
    }

    @Override
    public void onProcessingInstruction(String s)
    {
    }

    @Override
    public void onNotation(String name)
    {
    }

    @Override
    public void onUnparsed(String name)
    {
    }

    @Override
    public void onNamespace(String prefix, String namespaceUri)
    {
    }

    @Override
    public void onAttribute(String name, String value)
    {
    }

    @Override
    public void onStartElement(String dialect, String newNode, String fullyQualifiedName, boolean dataType)
    {
        try

        {
            if (pendingError == null)
            {
                fullyQualifiedName = stripPrefix(fullyQualifiedName);

                currentPath += "/" + fullyQualifiedName;
                String lowerCasePath = currentPath.toLowerCase();

                // Element prefixes are stripped first, so "app:service" and "service" both match
                // here.
                if (lowerCasePath.equals("/service"))
                {
                    if (!StringUtils.isNullOrEmpty(xmlWriter.quoteName("context")))
                        SessionUtils.getCache(config).putValue("@odata.context", xmlWriter.quoteName("context"));
                }
                else if (lowerCasePath.equals("/service/workspace/collection") || lowerCasePath.equals(
                        "/service/workspace/singleton") || lowerCasePath.equals("/service/workspace/function-import"))

                {
                    FeedEntry entry = new FeedEntry();
                    for (int i = 0; i < xmlWriter.getColumnCount(); i++)

                    {
                        String k = xmlWriter.getColumnName(i);
                        String v = xmlWriter.getColumnLabel(i);
                        entry.attributes.put(k, v);
                    }

                    String href = xmlWriter.quoteName("href");
                    // Relative hrefs are joined to serviceUrl with no separator added. serviceUrl
                    // is expected to end with "/".
                    if (!href.startsWith("http"))
                        href = serviceUrl + href;
                    entry.href = href;
                    entry.name = xmlWriter.quoteName("name");

                    if (fullyQualifiedName.toLowerCase().equals("collection"))
                        entry.kind = "EntitySet";
                    else if (fullyQualifiedName.toLowerCase().equals("singleton"))
                        entry.kind = "Singleton";
                    else if (fullyQualifiedName.toLowerCase().equals("function-import"))
                        entry.kind = "FunctionImport";

                    entries.add(entry);

                    // This marks the feed-level entry as already listed, so finishEntries skips
                    // it.
                    if (collecting && currentEntry != null && currentEntry.href.equals(entry.href))
                        currentEntry = null;
                }
            }
        }
        catch (ODataException ex)
        {
            pendingError = ex;
        }
    }

    @Override
    public void onEndElement(String dialect, String newNode, String fullyQualifiedName, boolean modifier)
    {
        String lowerCasePath = currentPath.toLowerCase();

        // The path is still the child's full path here, because it is trimmed only after this
        // check.
        if (lowerCasePath.equals("/service/workspace/collection/title") || lowerCasePath.equals(
                "/service/workspace/singleton/title") || lowerCasePath.equals("/service/workspace/function-import/title"))

        {
            // When a title has no name attribute, the title text is used as the name.
            FeedEntry entry = entries.lastElement();
            if (StringUtils.isNullOrEmpty(entry.name))
                entry.name = textBuffer;

            entry.title = textBuffer;
        }
        else if (lowerCasePath.equals("/feed/title"))

        {
            // currentEntry is null if a matching collection was already seen. A /feed/title after
            // that point would throw NullPointerException.
            currentEntry.name = textBuffer;
            currentEntry.title = textBuffer;
        }

        // The path is not trimmed after an error, so the path stays frozen where the failure
        // happened.
        if (pendingError == null)
            currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));

        textBuffer = "";
    }

    @Override
    public void onStartElement(String nodeName)

    {
        if (collecting)
            return;

        if (pendingError == null)
        {
            // An empty node name marks an array element. Only that case creates a new entry under
            // the listed array paths.
            if (!nodeName.equals(""))
                currentPath += "/" + nodeName;

            if ((currentPath.toLowerCase().equals("/json/value") || currentPath.toLowerCase().equals(
                    "/json/d/entitysets") || currentPath.toLowerCase().equals("/json/entitysets")) && nodeName.equals(""))

            {
                FeedEntry entry = new FeedEntry();
                entries.add(entry);
            }
        }
    }

    @Override
    public void onEndElement(String value)

    {
        if (collecting)
            return;

        try
        {
            // Each field goes to the entry most recently created by isEmptyBody, so that call must
            // come first.
            if (currentPath.toLowerCase().startsWith("/json/value/"))

            {
                FeedEntry entry = entries.lastElement();
                if (currentPath.toLowerCase().equals("/json/value/name") || currentPath.toLowerCase().equals(
                        "/json/value/tablename"))

                {
                    entry.name = StringUtils.unescape(textBuffer, true);
                }
                else if (currentPath.toLowerCase().equals("/json/value/title"))


                {
                    entry.title = StringUtils.unescape(textBuffer, true);
                }
                else if (currentPath.toLowerCase().equals("/json/value/kind"))


                {
                    entry.kind = StringUtils.unescape(textBuffer, true);
                }
                else if (currentPath.toLowerCase().equals("/json/value/url"))


                {
                    String href = StringUtils.unescape(textBuffer, true);
                    if (!href.startsWith("http"))
                        href = serviceUrl + href;

                    // The href is unescaped a second time here, after serviceUrl has been joined
                    // to it.
                    entry.href = StringUtils.unescape(href, true);
                }
            }
            else if ((currentPath.toLowerCase().equals(
                    "/json/d/entitysets") || currentPath.toLowerCase().equals("/json/entitysets")) && value.equals(""))

            {
                FeedEntry entry = entries.lastElement();
                entry.name = StringUtils.unescape(textBuffer, true);
                entry.href = serviceUrl + entry.name;
            }
            else if (StringUtils.equalsIgnoreCase(currentPath, "/json/@odata.context") || StringUtils.equalsIgnoreCase(
                    currentPath, "/json/odata.metadata"))

            {
                SessionUtils.getCache(config).putValue("@odata.context", StringUtils.unescape(textBuffer, true));
            }

            // An empty value means the end of an array element, which did not add a path segment,
            // so there is nothing to trim.
            if (pendingError == null && !value.equals(""))
                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
        }
        catch (ODataException ex)
        {
            pendingError = ex;
        }

        textBuffer = "";
    }

    private void writeProperty(String name, String value)

    {
        try
        {
            if (pendingError == null)

            {
                value = StringUtils.escapeValue(value);

                config.setProperty(name, value);
            }
        }
        catch (ODataException ex)
        {
            pendingError = ex;
        }
    }

    private void writeIndexedProperty(String name, String value, int index)

    {
        try
        {
            if (pendingError == null)

            {
                value = StringUtils.escapeValue(value);

                config.setPropertyAt(name, value, index);
            }
        }
        catch (ODataException ex)
        {
            pendingError = ex;
        }
    }

    private void flushEntry()

    {
        try
        {
            if (pendingError == null)

            {
                config.save();
            }
        }
        catch (ODataException ex)
        {
            pendingError = ex;
        }
    }

    /**
     * This is a stable insertion sort: an entry goes before the first name that is strictly
     * greater, so equal names keep their input order. It is O(n²), and a null name throws.
     */
    private Vector<FeedEntry> sortByName(Vector<FeedEntry> inputList)

    {
        Vector<FeedEntry> sortedList = new Vector<FeedEntry>();
        for (int i = 0; i < inputList.size(); i++)

        {
            FeedEntry entry = inputList.elementAt(i);
            String newName = entry.name;

            // find the position to insert
            boolean inserted = false;
            for (int p = 0; p < sortedList.size(); p++)

            {
                String itemName = sortedList.elementAt(p).name;
                if (newName.compareTo(itemName) < 0)

                {
                    sortedList.insertElementAt(entry, p);
                    inserted = true;
                    break;
                }
            }

            if (!inserted)
                sortedList.add(entry);
        }

        return sortedList;
    }

    private String stripPrefix(String fullyQualifiedName)

    {
        String stripped = fullyQualifiedName;

        // Only the text after the first colon is kept, so "a:b:c" becomes "b:c".
        if (fullyQualifiedName.indexOf(':') != -1)
            stripped = fullyQualifiedName.substring(fullyQualifiedName.indexOf(':') + 1);

        return stripped;
    }

    @Override
    public void onEntityRef(String name)
    {
    }

    @Override
    public void onCdataStart()
    {
    }

    @Override
    public void onCdataEnd()
    {
    }

    @Override
    public void complete()
    {
    }

    @Override
    public void onStartDocument()
    {
    }

    @Override
    public void onEndDocument()
    {
    }

    @Override
    public void onIgnorableWhitespace(String text)
    {
    }

    @Override
    public void onComment(String text)
    {
    }

    @Override
    public void onError(int code, String message)
    {
    }

    @Override
    public void onText(String text)
    {
        onCharacters(text);
    }

    @Override
    public void onDirective(String name)
    {
    }

    public void setCollecting(boolean collecting)
    {
        this.collecting = collecting;
    }

    public void setNameFilter(HashSet<String> nameFilter)
    {
        this.nameFilter = nameFilter;
    }
}
