package LorbeVel;

public class XmlDataSource3 {
    public static String XML_EXTENSION = "pxml";
    public static String PATH_SEPARATOR = "/";
    protected RequestHandler2 source = null;
    ContentTypeHandler sink;
    RsbXmlBase processor;
    protected ConnectorException error = null;
    private boolean closed = false;
    protected boolean useParser = true;
    protected boolean inProgress = false;
    protected String encoding = "NONE";

    protected void loadSource(ConfigSession credentialsContext) throws ConnectorException {
        // Needs either uri or text; uri wins when both are given.
        SchemaAccess connection = (SchemaAccess) credentialsContext.getObject("connection");
        String fileLocation = credentialsContext.getProperty("filelocation");
        String uri = credentialsContext.getProperty("uri");
        String text = credentialsContext.getProperty("text");
        boolean ignoreContentType = CommonUtils.parseBoolean(credentialsContext.getProperty("ignorecontenttype"), false);
        boolean rawData = !CommonUtils.parseBoolean(credentialsContext.getProperty("parsedata"), true);
        if (CommonUtils.isNullOrEmpty(uri) && CommonUtils.isNullOrEmpty(text)) {
            throw ExceptionWrapper.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE, "The uri or text attribute must be specified."));
        }
        boolean failed = false;
        this.inProgress = false;
        if (!CommonUtils.isNullOrEmpty(uri)) {
            try {
                StorageProvider storageType = StorageTypes.storageTypeFromUri(uri, connection);
                if (storageType == SchemeType.UNRESOLVED) {
                    throw ExceptionWrapper.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE, 327683,
                            "Could not resolve URI " + uri + ", check that a file exists there"));
                }
                if (storageType == SchemeType.LOCAL_FILE) {
                    uri = CommonUtils.resolvePath(fileLocation, CommonUtils.uriToPath(uri));
                    if (!this.useParser) {
                        // Read the local file directly, honouring a detected byte order mark
                        byte[] data = StringUtils.readBytes(credentialsContext, uri);
                        boolean[] bomFound = new boolean[1];
                        int[] bomLength = new int[1];
                        String charset = StringUtils.defaultIfEmpty(StringUtils.detectBomCharset(data, bomFound, bomLength), "utf-8");
                        // With no byte order mark nothing is skipped, regardless of the length
                        // detection reported.
                        if (!bomFound[0]) {
                            bomLength[0] = 0;
                        }
                        String content = CommonUtils.decode(data, bomLength[0], data.length - bomLength[0], charset);
                        if (this.encoding.equals("BASE64")) {
                            content = CommonUtils.applyBase64Encoding(content);
                        } else if (this.encoding.equals("HTML")) {
                            content = CommonUtils.applyHtmlEncoding(content);
                        } else if (this.encoding.equals("XML")) {
                            content = CommonUtils.applyXmlEncoding(content);
                        }
                        write(content);
                        finish();
                        return;
                    }
                }
                ConnectionProperties rootConfig = (ConnectionProperties) credentialsContext.getRootConfig();
                StringUtils.copySettings(credentialsContext.getConfig(), rootConfig, false);
                rootConfig.put("URI", uri);
                PathUtils.prepareConnection(credentialsContext, rootConfig, (Connection2) connection);
                DataSession providerSettings = new DataSession(credentialsContext, rootConfig);
                // A configured processor takes priority; the raw text listener is used only
                // without one and when parsedata is false.
                if (this.processor != null) {
                    providerSettings.setListener(this.processor);
                } else if (rawData) {
                    providerSettings.setListener(new RawTextHandler(this));
                }
                if (storageType != SchemeType.HTTP && storageType != SchemeType.HTTPS) {
                    if (storageType == SchemeType.LOCAL_FILE) {
                        this.source = providerSettings.executeWith(new XmlEncodingDetector(providerSettings));
                    } else {
                        this.source = providerSettings.execute();
                    }
                } else {
                    this.sink = new ContentTypeHandler(providerSettings, this.processor);
                    this.sink.setIgnoreContentType(ignoreContentType);
                    this.source = providerSettings.executeWith(this.sink);
                }
                this.source.run(new StorageNode(providerSettings.getAuthMode(), providerSettings.getInternalPath()));
            } catch (Exception e) {
                failed = true;
                // A failure after close() is suppressed; otherwise it propagates and the stored
                // error is not thrown.
                if (!this.closed) {
                    throw ExceptionWrapper.wrap((Throwable) e);
                }
                // After close() only a stored processing error is reported
                failed = false;
            } finally {
                // Runs on every path, so the source is reset and parsing finished even when the
                // read fails.
                resetSource();
                finish();
                if (!failed && this.error != null) {
                    throw this.error;
                }
            }
        } else {
            write(text);
            finish();
        }
    }

    public void close() {
        if (this.closed) {
            return;
        }
        try {
            this.closed = true;
            finish();
            if (this.source != null) {
                this.source.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parse errors are stored rather than thrown; a later one replaces an earlier one here, unlike
     * finish.
     */
    public void write(String str) {
        try {
            if (this.processor != null) {
                this.processor.parseString(str);
            }
        } catch (ConnectorException e) {
            this.error = e;
        }
    }

    public void finish() {
        try {
            if (this.processor != null) {
                this.processor.finishParse();
            }
        } catch (ConnectorException e) {
            // Only the first error is kept, so an earlier write error is not masked.
            if (this.error == null) {
                this.error = e;
            }
        } catch (Exception e2) {
            if (this.error == null) {
                this.error = new ProtocolException(e2);
            }
        }
    }

    private void resetSource() {
        if (this.source != null) {
            this.source.reset();
        }
    }
}
