package LorbeVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FileTransferHandler extends MimeBase implements ReportSink {
    private TextBuffer3 remoteFolder = new TextBuffer3();
    private TextBuffer3 dateFormat = new TextBuffer3();
    private int mode;
    private boolean createSubFolder;
    private TextBuffer3 fileNameBuffer = new TextBuffer3();
    private TextBuffer3 encryptionIv = new TextBuffer3();
    private TextBuffer3 encryptionKey = new TextBuffer3();
    private boolean ignoreFileMaskCasing;
    private boolean newVersionOnOverwrite;
    private boolean transferEventOnly;

    protected boolean recursiveDirList;

    // Segments of the current working directory
    private StringList2 pathSegments = new StringList2();

    private TextBuffer3 remoteName = new TextBuffer3();
    private TextBuffer3 localFileBuffer = new TextBuffer3();
    private TextBuffer3 fileMask = new TextBuffer3();
    private TextBuffer3 currentPath = new TextBuffer3();
    private Vector fileEntries = new Vector();
    private ValueBuffers valueBuffers = new ValueBuffers();
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private Certificate2 certificate;

    private long bytesSent;
    private int timeout;
    private FirewallSettings firewallSettings;
    private ProfileProvider profileProvider;
    private int busyState;
    private int providerType;
    private ReportSink reportSink;

    private HttpComponent collector;
    private TransferConfig settingsHandler;
    private HttpComponent propertiesHandler;
    private HttpComponent listingHandler;
    private BoxFileClient folderHandler;
    private GoogleOAuthConfig itemHandler;
    private TaggedPair2 pairHandler;
    private NodeCache nodeCache;
    private ScopedRowAdapter rowHandler;
    private ScopedRowAdapter scopedRowAdapter;
    private ScopedRowAdapter exportHandler;
    private TaggedPair taggedPair;
    private OneDriveIndexProperty indexProperty;
    private SharePointSourceConfig sharePointConfig;
    private S3Transfer resultHandler;

    public static final String[] DATE_FORMATS = new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.fff'Z'", "yyyy-MM-dd'T'HH:mm:ss.SS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.ff'Z'", "yyyy-MM-dd'T'HH:mm:ss.S'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.f'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:sszzzz", "yyyy-MM-dd HH:mm:ss",
        "yyyyMMdd HH:mm:ss", "E, dd MMM yyyy HH:mm:ss z",
        "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'"};

    /**
     * Events reach the caller only when the message object is a ReportSink; otherwise every log
     * and report call below does nothing.
     */
    public FileTransferHandler(Object message, Object logger) {
        super(logger);

        if (message instanceof ReportSink)
            reportSink = (ReportSink) message;
        firewallSettings = new FirewallSettings();
        profileProvider = new ProfileProvider();
        resetState();
    }

    /**
     * This resets all options, drops every provider handler and clears the reusable buffers;
     * afterwards the provider type is 0 and the date format is the default.
     */
    private void resetState() {
        //Initial values
        transferEventOnly = false;
        busyState = 0;
        outputStream = null;
        mode = 0;
        ignoreFileMaskCasing = true;
        newVersionOnOverwrite = false;
        recursiveDirList = false;
        pathSegments.clear();
        providerType = 0;
        bytesSent = 0;
        inputStream = null;

        timeout = 0;
        createSubFolder = false;

        //Initialize objects to null
        collector = null;
        settingsHandler = null;
        propertiesHandler = null;
        folderHandler = null;
        listingHandler = null;
        itemHandler = null;
        pairHandler = null;
        nodeCache = null;
        rowHandler = null;
        scopedRowAdapter = null;
        exportHandler = null;
        taggedPair = null;
        indexProperty = null;
        sharePointConfig = null;
        resultHandler = null;

        //Initialize objects to be reused
        valueBuffers.reset();
        remoteFolder.clear();
        dateFormat.setText("yyyy-MM-dd'T'HH:mm:ss");
        fileEntries.clear();
        fileNameBuffer.clear();
        encryptionIv.clear();
        encryptionKey.clear();
        remoteName.reset();
        localFileBuffer.clear();
        fileMask.clear();
        currentPath.clear();
    }

    public void setRemoteFolder(String folder) {
        remoteFolder.setText(folder);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getEncryptionIv() {
        return encryptionIv.getText();
    }

    public void setEncryptionIv(String text) {
        encryptionIv.setText(text);
    }

    public String getEncryptionKey() {
        return encryptionKey.getText();
    }

    public void setEncryptionKey(String text) {
        encryptionKey.setText(text);
    }

    public void setRemoteName(String name) {
        remoteName.set(name);
    }

    public void setCreateSubFolder(boolean create) {
        createSubFolder = create;
    }

    /**
     * This stores a file mask, not a directory; backslashes become forward slashes so masks match
     * remote names.
     */
    public void changeDirectory(String path) {
        fileMask.setText(path);
        fileMask.replace("\\", "/");
    }

    /**
     * Sets the current working directory.
     *
     * @param dir The remote directory to set as the current working directory.
     * @throws SshException If an action is in progress, or if ".." is used while
     *                      the current directory is the root.
     */
    public void setPath(String dir) {
        TextBuffer3 path = new TextBuffer3();

        // The path cannot change while an action is running.
        checkNotBusy();
        path.setText(dir);
        path.replace("\\", "/");
        //An empty path or "/" resets the working directory to the root
        if (path.length() > 0 && path.equalsString("/") == false) {
            StringList2 toks = new StringList2();
            boolean isDir = path.endsWith("/");
            splitPath(path.getText(), "/", toks);
            //An absolute path starts again from the root
            if (path.startsWith("/"))
                pathSegments.clear();
            // A relative path ending in "/" replaces all stored segments, and "." or ".." in it
            // are kept as written.
            if (isDir) {
                //Remove prior folder segments and add new folder segments
                pathSegments.clear();
                for (int i = 0; i < toks.size(); i++)
                    pathSegments.add(toks.get(i));
            } else {
                //Modify path to handle "." and ".."
                for (int i = 0; i < toks.size(); i++) {
                    // "." is skipped, ".." removes the last segment, and any other part is
                    // appended.
                    if (!".".equals(toks.get(i))) {
                        if ("..".equals(toks.get(i))) {
                            // Going above the root raises error 604, and segments handled earlier
                            // in the same path are already changed.
                            if (pathSegments.size() > 0)
                                pathSegments.truncate(pathSegments.size() - 1);
                            else
                                throw new SshException(604, "Cannot change to parent directory. The current directory is the root.");
                        } else
                            pathSegments.add(toks.get(i));
                    }
                }
            }
            //Now assign properties
            currentPath.clear();
            // The current path is rebuilt from the segments; for segments a and b it becomes
            // "/a/b", and with none it is empty.
            for (int i = 0; i < pathSegments.size(); i++) {
                currentPath.append("/");
                currentPath.append(pathSegments.get(i));
            }
        } else {
            currentPath.setText("");
            pathSegments.clear();
        }
    }


    public void setListener(Certificate2 listener) {
        certificate = listener;
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    public void setName(String name) {
        fileNameBuffer.setText(name);
    }

    public void setVerbose(boolean verbose) {
        recursiveDirList = verbose;
    }

    // The firewall settings: auto detection, host, user and port
    public void setEnabled(boolean autoDetect) {
        firewallSettings.setAutoDetect(autoDetect);
    }

    public void setHost(String host) {
        firewallSettings.setHost(host);
    }

    public void setUser(String user) {
        firewallSettings.setUser(user);
    }

    public void setPort(int port) {
        firewallSettings.setPort(port);
    }

    //Gets or sets a configuration option; unknown options go to the active provider
    @Override
    protected String getOrSetOption(ParameterToken attribute) throws SshException {
        // Options held here are read when the attribute has no value and set otherwise; setting
        // returns an empty string.
        if (attribute.nameEquals("AllowTransferEventOnly")) {
            if (attribute.isValueless())
                return transferEventOnly + "";
            transferEventOnly = attribute.asBoolean();
            return "";
        } else if (attribute.nameEquals("CreateSubFolder")) {
            if (attribute.isValueless())
                return createSubFolder + "";
            createSubFolder = attribute.asBoolean();
            return "";
        } else if (attribute.nameEquals("DateFormat")) {
            if (attribute.isValueless())
                return dateFormat.getText();
            dateFormat.setText(attribute.getValue());
            return "";
        } else if (attribute.nameEquals("EncryptionIV")) {
            if (attribute.isValueless())
                return getEncryptionIv();
            setEncryptionIv(attribute.getValue());
            return "";
        } else if (attribute.nameEquals("EncryptionKey")) {
            if (attribute.isValueless())
                return getEncryptionKey();
            setEncryptionKey(attribute.getValue());
            return "";
        } else if (attribute.nameEquals("IgnoreFileMaskCasing")) {
            if (attribute.isValueless())
                return ignoreFileMaskCasing + "";
            ignoreFileMaskCasing = attribute.asBoolean();
            return "";
        } else if (attribute.nameEquals("NewVersionOnOverwrite")) {
            if (attribute.isValueless())
                return newVersionOnOverwrite ? "True" : "False";
            newVersionOnOverwrite = attribute.asBoolean();
            return "";
        } else if (attribute.nameEquals("NormalizedFileName") && attribute.isValueless()) {
            if (providerType != 3) //google drive
                throw new SshException(601, "NormalizedFileName can only be used with the GoogleDrive provider.");
            int idx = attribute.getIndex();
            // An index outside the listed entries gives an empty string, not an error.
            if (idx < 0 || idx >= fileEntries.size())
                return "";
            else
                return ((FieldDefinition) fileEntries.get(idx)).getComment();
        } else if (attribute.nameEquals("RecursiveDirList")) {
            if (attribute.isValueless())
                return recursiveDirList + "";
            recursiveDirList = attribute.asBoolean();
            return "";
        }
        // Other options go to the active provider's handler, which is created on first use and
        // kept until resetState.
        switch (providerType) {
            case 0:
                // Each case builds the holder, the handler and the back link from holder to
                // handler in this order; the holder needs the handler before it is used.
                if (collector == null) {
                    ScopedHolder publicHolder = new ScopedHolder(this);
                    collector = new HttpComponent(publicHolder, context);
                    publicHolder.setHandler(collector);
                }
                return collector.getConfigValue(attribute);
            case 1:
                if (folderHandler == null) {
                    ListingAdapter listingAdapter = new ListingAdapter(this);
                    folderHandler = new BoxFileClient(listingAdapter, context);
                    listingAdapter.setHandler(folderHandler);
                }
                return folderHandler.getConfigValue(attribute);
            case 2:
                if (pairHandler == null) {
                    SessionAwareHandler sessionAwareHandler = new SessionAwareHandler(this);
                    pairHandler = new TaggedPair2(sessionAwareHandler, context, this);
                    sessionAwareHandler.setSession(pairHandler);
                }
                return pairHandler.getConfigValue(attribute);
            case 3: //GoogleDrive
                if (nodeCache == null) {
                    CursorGuardOperator cursorGuard = new CursorGuardOperator(this);
                    nodeCache = new NodeCache(cursorGuard, context, this);
                    cursorGuard.setSource(nodeCache);
                }
                return nodeCache.getConfigValue(attribute);
            case 4:
                if (indexProperty == null) {
                    PropertyHolder propertyHolder = new PropertyHolder(this);
                    indexProperty = new OneDriveIndexProperty(propertyHolder, context, this);
                    propertyHolder.setHandler(indexProperty);
                }
                return indexProperty.getConfigValue(attribute);
            case 5:
                if (sharePointConfig == null) {
                    SharePointHolder sharePointHolder = new SharePointHolder(this);
                    sharePointConfig = new SharePointSourceConfig(sharePointHolder, context, this);
                    sharePointHolder.setHandler(sharePointConfig);
                }
                return sharePointConfig.getConfigValue(attribute);
            case 6:
                if (settingsHandler == null) {
                    ItemBinding filteringHandler = new ItemBinding(this);
                    settingsHandler = new TransferConfig(filteringHandler, context);
                    filteringHandler.setHandler(settingsHandler);
                }
                return settingsHandler.getConfigValue(attribute);
            case 7:
                if (resultHandler == null) {
                    ResultAdapter resultAdapter = new ResultAdapter(this);
                    resultHandler = new S3Transfer(resultAdapter, context);
                    resultAdapter.setHandler(resultHandler);
                }
                return resultHandler.getConfigValue(attribute);
            case 8:
                if (itemHandler == null) {
                    ItemBinding itemBinding = new ItemBinding(this);
                    itemHandler = new GoogleOAuthConfig(itemBinding, context);
                    itemBinding.setHandler(itemHandler);
                }
                return itemHandler.getConfigValue(attribute);
            case 9:
                if (rowHandler == null) {
                    ScopedHolder rowHolder = new ScopedHolder(this);
                    rowHandler = new ScopedRowAdapter(rowHolder, context, this);
                    rowHolder.setHandler(rowHandler);
                }
                return rowHandler.getConfigValue(attribute);

            case 10:
                if (scopedRowAdapter == null) {
                    ScopedHolder scopedHolder = new ScopedHolder(this);
                    scopedRowAdapter = new ScopedRowAdapter(scopedHolder, context, this);
                    scopedHolder.setHandler(scopedRowAdapter);
                }
                return scopedRowAdapter.getConfigValue(attribute);
            case 11:
                if (propertiesHandler == null) {
                    ScopedHolder propertiesHolder = new ScopedHolder(this);
                    propertiesHandler = new HttpComponent(propertiesHolder, context);
                    propertiesHolder.setHandler(propertiesHandler);
                }
                return propertiesHandler.getConfigValue(attribute);
            case 12:
                if (listingHandler == null) {
                    ScopedHolder listingHolder = new ScopedHolder(this);
                    listingHandler = new HttpComponent(listingHolder, context);
                    listingHolder.setHandler(listingHandler);
                }
                return listingHandler.getConfigValue(attribute);
            case 13:
                if (exportHandler == null) {
                    ScopedHolder exportHolder = new ScopedHolder(this);
                    exportHandler = new ScopedRowAdapter(exportHolder, context, this);
                    exportHolder.setHandler(exportHandler);
                }
                return exportHandler.getConfigValue(attribute);
            case 14:
                if (taggedPair == null) {
                    ItemBinding2 nodeHolder = new ItemBinding2(this);
                    taggedPair = new TaggedPair(nodeHolder, context, this);
                    nodeHolder.setHandler(taggedPair);
                }
                return taggedPair.getConfigValue(attribute);
        }
        // A provider type outside 0-14 sends the option to the base class.
        return super.getOrSetOption(attribute);
    }


    //Cleanup any held resources
    public void closeResources() {
        // Only the handler of the current provider type is closed; handlers made under an earlier
        // type stay open.
        switch (providerType) {
            case 0:
                if (collector != null)
                    collector.closeResources();
                break;
            case 1:
                if (folderHandler != null)
                    folderHandler.closeResources();
                break;
            case 2:
                if (pairHandler != null)
                    pairHandler.closeResources();
                break;
            case 3: //GoogleDrive
                if (nodeCache != null)
                    nodeCache.closeResources();
                break;
            case 4:
                if (indexProperty != null)
                    indexProperty.closeResources();
                break;
            case 5:
                if (sharePointConfig != null)
                    sharePointConfig.closeResources();
                break;
            case 6:
                if (settingsHandler != null)
                    settingsHandler.closeResources();
                break;
            case 7:
                if (resultHandler != null)
                    resultHandler.closeResources();
                break;
            case 8:
                if (itemHandler != null)
                    itemHandler.closeResources();
                break;
            case 9:
                if (rowHandler != null)
                    rowHandler.closeResources();
                break;
            case 10:
                if (scopedRowAdapter != null)
                    scopedRowAdapter.closeResources();
                break;
            case 11:
                if (propertiesHandler != null)
                    propertiesHandler.closeResources();
                break;
            case 12:
                if (listingHandler != null)
                    listingHandler.closeResources();
                break;
            case 13:
                if (exportHandler != null)
                    exportHandler.closeResources();
                break;
            case 14:
                if (taggedPair != null)
                    taggedPair.closeResources();
                break;
        }
    }

    //Rejects the call while an action is in progress
    private void checkNotBusy() {
        // A nonzero busy state means an action is running, and error 143 is raised.
        if (busyState != 0)
            throw new SshException(143, "Busy performing current action");
    }

    private void applyDateFormat(TextBuffer3 dateTime) {
        TextBuffer3 fmt = new TextBuffer3();
        DateFormatter dt;

        fmt.setText(dateFormat.getText());
        // Empty dates and an empty DateFormat option leave the text unchanged.
        if (dateTime.length() > 0 && fmt.length() > 0) {
            //Remove the colon from a time zone offset (+hh:mm becomes +hhmm)
            if (providerType == 1)
                dateTime.setText(dateTime.getText().replaceAll(
                    "([\\+\\-]\\d\\d):(\\d\\d)", "$1$2"));
            // The text is parsed against every pattern in DATE_FORMATS and then written out in the
            // DateFormat option.
            dt = new DateFormatter(DateFormatter.parse(dateTime.getText(), DATE_FORMATS, true));
            if (providerType != 1) {
            }
            dateTime.setText(dt.format(dateFormat.getText()));
        }
    }


    private boolean matchMask(TextBuffer3 filename, TextBuffer3 mask, boolean insensitive) {
        return WildcardMatcher.matchesWithCaseOption(filename.getText(), mask.getText(), insensitive);
    }

    private void splitPath(String remotepath, String separator, StringList2 tokens) {
        tokens.clear();
        String[] toks = StringUtil.split(remotepath, separator);
        for (int i = 0; i < toks.length; i++) {
            if (toks[i].length() > 0)
                tokens.add(toks[i]);
        }
    }

    public void addFileEntry(String name, boolean isFolder, long size, String dateTime, String comment) {
        FieldDefinition file;
        TextBuffer3 text = new TextBuffer3();
        if (name != null)
            text.setText(name);
        // Entries are collected only while busy state is 7; calls at any other time are ignored.
        if (busyState == 7) {
            // An empty mask accepts every name; case sensitivity follows IgnoreFileMaskCasing.
            if (fileMask.length() == 0 || matchMask(text, fileMask, ignoreFileMaskCasing)) {
                //Reformat the date using the configured DateFormat
                TextBuffer3 date = new TextBuffer3();
                date.setText(dateTime);
                applyDateFormat(date);
                dateTime = date.getText();
                file = new FieldDefinition(name, dateTime, isFolder, size, comment);
                fileEntries.addElement(file);
                logEvent(name, isFolder, size, dateTime);
            }
        }
    }

    public void applySeverity(int value) {
        setSeverity(value);
    }

    public void reportMessage(int code, String msg) {
        logMessage(code, msg);
    }

    public void reportNamedMessage(int code, String rem, String msg) {
        logNamedMessage(code, rem, msg);
    }

    public void reportRange(int kind, long first, long last, int total) {
        logRange(kind, first, last, total);
    }

    public void writeData(byte[] buffer, String filename, String provider, String dateTime, boolean[] flag) {
        write(buffer, filename, provider, dateTime, flag);
    }

    public void sendMessage(String message) {
        onMessage(message);
    }

    public void applyLimit(int lim) {
        setLimit(lim);
    }

    public void writeChunk(int type, long pos, int len, byte[] data) {
        // With AllowTransferEventOnly set, the active handler flushes pending work before the
        // bytes are reported; provider 5 has no case and is not flushed.
        if (transferEventOnly) {
            switch (providerType) {
                case 0:
                    // The handler for the current provider must already exist, because no null
                    // check is made here.
                    collector.flushPending();
                    break;
                case 1:
                    folderHandler.flushPending();
                    break;
                case 2:
                    pairHandler.flushPending();
                    break;
                case 3: //GoogleDrive
                    nodeCache.flushPending();
                    break;
                case 4:
                    indexProperty.flushPending();
                    break;
                case 6:
                    settingsHandler.flushPending();
                    break;
                case 7:
                    resultHandler.flushPending();
                    break;
                case 8:
                    itemHandler.flushPending();
                    break;
                case 9:
                    rowHandler.flushPending();
                    break;
                case 10:
                    scopedRowAdapter.flushPending();
                    break;
                case 11:
                    propertiesHandler.flushPending();
                    break;
                case 12:
                    listingHandler.flushPending();
                    break;
                case 13:
                    exportHandler.flushPending();
                    break;
                case 14:
                    taggedPair.flushPending();
                    break;
            }
        }
        // The bytes are reported whether or not AllowTransferEventOnly is set.
        logBytes(type, pos, len, data);
    }

    //Forward events to the report sink, if one was given
    @Override
    public void logEvent(String filename, boolean isDir, long size, String dateTime) {
        if (reportSink != null) {
            reportSink.logEvent(filename, isDir, size, dateTime);
        }
    }

    @Override
    public void setSeverity(int value) {
        if (reportSink != null) {
            reportSink.setSeverity(value);
        }
    }

    @Override
    public void logMessage(int code, String msg) {
        if (reportSink != null) {
            reportSink.logMessage(code, msg);
        }
    }

    @Override
    public void logNamedMessage(int code, String rem, String msg) {
        if (reportSink != null) {
            reportSink.logNamedMessage(code, rem, msg);
        }
    }

    @Override
    public void logRange(int kind, long first, long last, int total) {
        if (reportSink != null) {
            reportSink.logRange(kind, first, last, total);
        }
    }

    @Override
    public void write(byte[] buffer, String msBackupKey, String msEncryptionInfo, String contentType, boolean[] flag) {
        if (reportSink != null) {
            reportSink.write(buffer, msBackupKey, msEncryptionInfo, contentType, flag);
        }
    }

    @Override
    public void onMessage(String message) {
        if (reportSink != null) {
            reportSink.onMessage(message);
        }
    }

    @Override
    public void setLimit(int limit) {
        if (reportSink != null) {
            reportSink.setLimit(limit);
        }
    }

    @Override
    public void logBytes(int correlationId, long position, int length, byte[] payloadBytes) {
        if (reportSink != null) {
            reportSink.logBytes(correlationId, position, length, payloadBytes);
        }
    }
}
