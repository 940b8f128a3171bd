package LorbeVel;

/**
 * Holds the stream and transform settings and answers property queries through configure.
 */
class StreamOptions extends ElementStackHandler
    implements StreamListener
{
    public void parseFile(String path)
    { }
    
    public void onChunk(long readPointer, int chunkSize, int typeHint, boolean[] stop)
    { }
    
    
    protected boolean preserveWhitespace;
    protected boolean includeComments;
    
    protected boolean normalizeLineEndings;
    
    protected boolean readFromProgressEvent;
    protected boolean writeToProgressEvent;
    protected boolean skipEmptyText;
    
    protected int logLevel;
    
    protected long position;
    protected int currentIndex;
    
    protected int depth;
    protected int version;
    
    
    public boolean getPreserveWhitespace()
    { return preserveWhitespace; }
    
    public void setPreserveWhitespace(boolean preserveWhitespace)
    { this.preserveWhitespace = preserveWhitespace; }
    
    public boolean getNormalizeLineEndings()
    { return normalizeLineEndings; }
    
    public void setNormalizeLineEndings(boolean normalizeLineEndings)
    { this.normalizeLineEndings = normalizeLineEndings; }
    
    @Override
    public boolean getReadFromProgressEvent()
    { return readFromProgressEvent; }
    
    public void setReadFromProgressEvent(boolean readFromProgressEvent)
    { this.readFromProgressEvent = readFromProgressEvent; }
    
    @Override
    public boolean getWriteToProgressEvent()
    { return writeToProgressEvent; }
    
    public void setWriteToProgressEvent(boolean writeToProgressEvent)
    { this.writeToProgressEvent = writeToProgressEvent; }
    
    @Override
    public boolean getIncludeComments()
    { return includeComments; }
    
    @Override
    public void setIncludeComments(boolean includeComments)
    { this.includeComments = includeComments;  }
    
    @Override
    public boolean getSkipEmptyText()
    { return skipEmptyText; }
    
    @Override
    public void setSkipEmptyText(boolean skipEmptyText)
    { this.skipEmptyText = skipEmptyText;  }
    
    @Override
    public int getLogLevel()
    { return logLevel; }
    
    public void setLogLevel(int logLevel)
    { this.logLevel = logLevel; }
    
    
    /**
     * A report is passed on only when its typeHint is at or below logLevel. With the default level
     * of 1, hints of 2 and above are dropped.
     */
    @Override
    public void report(String path, int typeHint)
    {
        if (typeHint > logLevel)
            return;
        parseFile(path);
    }
    
    /**
     * Here the position argument is the chunk's type hint and is passed on as such. The stored
     * byte position comes from the field instead.
     */
    @Override
    public void onProgress(int chunkSize, int position, boolean[] stop)
    {
        currentIndex = chunkSize;
        onChunk(this.position, currentIndex, position, stop);
    }
    
    @Override
    public void setInputFile(String path)
    { openInputFile(path); }
    
    @Override
    public String getOutputFile()
    { return readOutputFile(); }
    
    @Override
    public void setInputString(String memName)
    { loadInputString(memName); }
    
    private void applyTransform(String encodingType, String outputType,
        String parm2, String parm3, TextBuffer3 s)
    { emitTransformed(encodingType, outputType, parm2, parm3, s); }
    
    /**
     * The first argument is treated as a file path when it is shorter than 256 characters and has
     * no '<'. Otherwise it is parsed as inline markup text.
     */
    public void emitTransformed(String encodingType, String contentEnc,
        String elementName, String attributeName, TextBuffer3 writerBuffer)
    {
        boolean isEncoded = lengthOf(encodingType) < 256 &&
            indexOf(encodingType, "<", 0) < 0;
        C14nPipe transformer = new C14nPipe();
        transformer.init(contentEnc, elementName, preserveWhitespace, normalizeLineEndings, attributeName);
        if (isEncoded)
            transformer.loadFile(encodingType);
        else transformer.loadText(encodingType, true);
        writerBuffer.set(transformer.getResult());
    }
    
    
    /**
     * Resets the options to their defaults. Line endings are normalized by default, every other
     * flag is off, and logLevel is 1.
     */
    @Override
    public void reset()
    {
        super.reset();
        preserveWhitespace = false;
        normalizeLineEndings = true;
        
        readFromProgressEvent = false;
        writeToProgressEvent = false;
        
        includeComments = skipEmptyText = false;
        logLevel = 1;
        position = 0;
        currentIndex = depth = version = 0;
        
        // The object registers itself as its own listener again after every reset, so that
        // progress and report callbacks keep reaching it.
        setListener(this);
    }
    
    // Splits the comma separated transform options into type, element and attribute
    private void parseTransformSpec(TextBuffer3 transformType,
        TextBuffer3 elementName, TextBuffer3 attributeName)
    {
        // Splitting "c14n,Elem,attr" gives the type "c14n", the element "Elem" and the attribute
        // "attr". Missing trailing parts keep whatever value the buffers held.
        StringList2 outputType = new StringList2();
        // attributeName is not cleared here, so the caller has to pass a fresh buffer.
        transformType.clear();
        elementName.clear();
        split(transformOptions.get(), ",", outputType);
        if (outputType.size() == 0)
            throw new SshException(602, "Transform type must not be empty");
        
        transformType.set(outputType.get(0));
        if (outputType.size() > 1)
            elementName.set(outputType.get(1));
        if (outputType.size() > 2)
            attributeName.set(outputType.get(2));
    }
    
    public StreamOptions(Object baseClass, Object defaultError)
    {
        // reset runs in the constructor so that a new instance starts with the defaults. An
        // SshException raised by reset is ignored, which leaves the instance partly reset.
        super(baseClass, defaultError);
        try {
            reset();
        } catch (SshException ex)
        { }
    }
    
    @Override
    protected String configure(ParameterToken debugLevel)
        throws SshException
    {
        // Setting Transform runs a transform of the given value and returns its result. A query of
        // Transform falls through to the base class.
        if (debugLevel.matches("Transform") && !debugLevel.isQuery())
        {
            TextBuffer3 transformType = new TextBuffer3();
            TextBuffer3 elementName = new TextBuffer3();
            TextBuffer3 attributeName = new TextBuffer3();
            
            parseTransformSpec(transformType, elementName, attributeName);
            // This checks again after parsing, because an options string like ",Elem" splits into
            // a non-empty list whose type part is empty.
            if (transformType.length() == 0)
                throw new SshException(602, "Transform type must not be empty");
            
            // The type is normalized in place before it is used as the output type.
            normalizeTransform(transformType.get(), transformType);
            applyTransform(debugLevel.getValue(), transformType.get(), elementName.get(), attributeName.get(), outputBuffer);
            return outputBuffer.get();
        }
        else if (debugLevel.matches("TransformOptions"))
        {
            if (debugLevel.isQuery())
                return transformOptions.get();
            transformOptions.set(debugLevel.getValue());
        }
        else if (debugLevel.matches("LogLevel"))
        {
            if (debugLevel.isQuery())
                return "" + getLogLevel();
            setLogLevel(debugLevel.getIntValue());
        }
        else if (debugLevel.matches("PreserveWhitespace"))
        {
            if (debugLevel.isQuery())
                return "" + getPreserveWhitespace();
            setPreserveWhitespace(debugLevel.getBooleanValue());
        }
        else if (debugLevel.matches("NormalizeLineEndings"))
        {
            if (debugLevel.isQuery())
                return "" + getNormalizeLineEndings();
            setNormalizeLineEndings(debugLevel.getBooleanValue());
        }
        else if (debugLevel.matches("ReadFromProgressEvent"))
        {
            if (debugLevel.isQuery())
                return "" + getReadFromProgressEvent();
            setReadFromProgressEvent(debugLevel.getBooleanValue());
        }
        else if (debugLevel.matches("WriteToProgressEvent"))
        {
            if (debugLevel.isQuery())
                return "" + getWriteToProgressEvent();
            setWriteToProgressEvent(debugLevel.getBooleanValue());
        }
        else return super.configure(debugLevel);
        // A setter returns an empty string, and only queries return a value.
        return "";
    }
}
