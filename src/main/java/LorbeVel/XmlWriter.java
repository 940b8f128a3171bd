package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Streaming writer for EDI documents: callers open an interchange, group, transaction and segments
 * in nesting order, and each segment is rendered and written when the next one starts or its level
 * closes.
 */
public class XmlWriter extends ParserSettings
{
    // ---------- Fields ----------

    private String syntaxVersion         = "";
    private int    lineEndMode;
    private int    writeMode;
    private String fileName              = "";

    private TextBuffer3     buffer      = new TextBuffer3();

    private boolean      unaWritten;

    /**
     * Nesting level: 0 none open, 1 interchange, 2 group, 3 transaction. Delimiters and line-end
     * mode can only change while this is 0.
     */
    private int    state;
    /**
     * Level to return to when a transaction ends, so a transaction opened straight in an
     * interchange goes back to 1 and one inside a group goes back to 2.
     */
    private int    savedState;
    private int    groupCount;
    private int    transactionCount;
    private int    segmentCount;
    private int    sequenceNumber;
    private int    elementIndex;
    private int    componentIndex;
    private int    subComponentIndex;

    private boolean      elementStarted;

    private Vector openLoops;

    private Segment currentSegment;
    private Segment interchangeSegment;
    private Segment groupSegment;
    private Segment transactionSegment;
    private TransactionSet  transactionSet;

    private OutputStream      output         = null;
    /**
     * True when closeOutput should close the stream and drop it; a stream supplied by the caller
     * is closed only if closeStreamAfterInterchange is set.
     */
    private boolean      ownsOutput     = false;
    private ResponseListener listener       = null;
    private DocumentReader documentReader = null;

    private boolean includeUna;
    private boolean transactionOnly;
    private boolean includeEmptyElements;
    private boolean expandQualifierValues;
    private String  controllingAgency;
    private String  encoding;
    private boolean crossFieldValidation;
    private boolean fieldDatatypeValidation;
    private boolean closeStreamAfterInterchange = false;
    private boolean noMemoryBuffer;
    /** Elements are written under their schema id (as 143) instead of their name. */
    private boolean useSchemaId;

    // ---------- Constructor ----------

    public XmlWriter( Object listenerObject, Object parentObject )
    {
        super( parentObject );

        if ( listenerObject != null && listenerObject instanceof ResponseListener )
            listener = (ResponseListener) listenerObject;

        initState();

        encoding             = "ascii";
        includeUna           = true;
        transactionOnly      = false;
        includeEmptyElements = true;
        expandQualifierValues  = false;
        controllingAgency           = "UN";
        crossFieldValidation = false;
        fieldDatatypeValidation = false;
        closeStreamAfterInterchange = false;
        noMemoryBuffer              = false;
    }

    // ---------- Finishing ----------

    @Override
    public void finish(boolean flush) {
        try {
            if (flush) closeOutput();
        } catch (Exception e) {
            // ignore
        }
    }

    // ---------- Properties ----------

    public boolean isCrossFieldValidation()
    {
        return crossFieldValidation;
    }

    public void setCrossFieldValidation( boolean value )
    {
        crossFieldValidation = value;
    }

    public boolean isFieldDatatypeValidation()
    {
        return fieldDatatypeValidation;
    }

    public void setFieldDatatypeValidation( boolean value )
    {
        fieldDatatypeValidation = value;
    }

    public int getWriteMode()
    {
        return writeMode;
    }

    /**
     * Values outside 0..2 become 0, which makes openOutput refuse to replace an existing file; 2
     * opens the file for appending.
     */
    public void setWriteMode( int value )
    {
        writeMode = value;

        if ( writeMode < 0 || writeMode > 2 )
            writeMode = 0;
    }

    public boolean isTransactionOnly()
    {
        return transactionOnly;
    }

    public void setTransactionOnly( boolean value )
    {
        transactionOnly = value;
    }

    public boolean isIncludeEmptyElements()
    {
        return includeEmptyElements;
    }

    public void setIncludeEmptyElements( boolean value )
    {
        includeEmptyElements = value;
    }

    public boolean isExpandQualifierValues()
    {
        return expandQualifierValues;
    }

    public void setExpandQualifierValues( boolean value )
    {
        expandQualifierValues = value;
    }

    public String getControllingAgency()
    {
        return controllingAgency;
    }

    public void setControllingAgency( String value )
    {
        controllingAgency = value;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding( String value )
    {
        encoding = value;
    }

    public void setFileName( String value )
    {
        fileName = value;
        // A new target file needs its own header, so the UNA flag is cleared.
        unaWritten = false;
    }

    public int getLineEndMode()
    {
        return lineEndMode;
    }

    /**
     * Ignored after a document has been started, so segments already written keep the same line
     * endings.
     */
    public void setLineEndMode( int value )
    {
        if ( state == 0 )
            lineEndMode = value;
    }

    public boolean isIncludeUna()
    {
        return includeUna;
    }

    public void setIncludeUna( boolean value )
    {
        includeUna = value;
    }

    public void setUnaWritten( boolean value )
    {
        unaWritten = value;
    }

    public void setFormatFlag( boolean value )
    {
        // Forward the flag to the current format handler
        if ( getMode() == 2 && getFormatHandler() != null )
        {
            ( (X12Format) getFormatHandler() ).setFormatting( value );
        }

        if ( getMode() == 6 && getFormatHandler() != null )
        {
            ( (EdifactFormat) getFormatHandler() ).setFormattingEnabled( value );
        }
    }

    public boolean isCloseStreamAfterInterchange()
    {
        return closeStreamAfterInterchange;
    }

    public void setCloseStreamAfterInterchange( boolean value )
    {
        closeStreamAfterInterchange = value;
    }

    public void setNoMemoryBuffer( boolean value )
    {
        noMemoryBuffer = value;
    }

    public void setUseSchemaId( boolean value )
    {
        useSchemaId = value;
    }

    // ---------- Public API ----------

    public void reset()
        throws SshException
    {
        initState();
    }

    public void startInterchange( String id )
        throws SshException
    {
        SshException savedException = null;

        FormatHandler h = getFormatHandler();

        // Close any open transaction even if running in transaction only mode.
        unwindTo( 0 );

        if ( getMode() == 6 )
            syntaxVersion = ((EdifactFormat) h).version;

        try
        {
            openOutput();

            // With no segment terminator, no line ending and no handler suffix, segments would run
            // together, so that setup is rejected before anything is written. Mode 2 is exempt
            // from this check.
            if ( getMode() != 2 && getDelimiters().getSegmentTerminator() == '\0' && lineEndMode == 0 && h.getSuffixLength() <= 0 )
            {
                throw new SshException( 1010, "Suffix is required when segment delimiter is empty." );
            }

            h.beginInterchange( id );

            // The header text is written at most once per target, until setFileName or
            // setUnaWritten clears the flag.
            if ( includeUna && !unaWritten )
            {
                unaWritten = true;

                writeRaw( h.getHeaderText() );
            }

            state = 1;

            if ( h.hasInterchangeHeader() )
            {
                interchangeSegment = new Segment();

                h.writeInterchangeHeader( interchangeSegment );

                beginSegment( interchangeSegment );
            }

            groupCount = 0;
        }
        catch ( SshException e )
        {
            savedException = e;
        }
        finally
        {
            // Errors are reported to the listener and then rethrown to the caller.
            if ( savedException != null )
            {
                onError( savedException.getCode(), savedException.getMessage() );
            }
        }

        if ( savedException != null )
            throw savedException;
    }

    public void startGroup()
        throws SshException
    {
        SshException savedException = null;

        FormatHandler h = getFormatHandler();

        unwindTo( 1 );

        try
        {
            openOutput();

            if ( currentSegment != null )
            {
                // In mode 5 an empty interchange header is held back at level 1 and not flushed
                // here; every other pending segment is written first.
                if ( state != 1 || getMode() != 5 || currentSegment.getElementCount() > 0 )
                {
                    flushSegment();
                }
            }

            state = 2;

            groupSegment = new Segment();

            h.writeGroupHeader( groupSegment );

            beginSegment( groupSegment );

            transactionCount = 0;
            groupCount++;
        }
        catch ( SshException e )
        {
            savedException = e;
        }
        finally
        {
            if ( savedException != null )
            {
                onError( savedException.getCode(), savedException.getMessage() );
            }
        }

        if ( savedException != null )
            throw savedException;
    }

    public void startTransaction( String id )
        throws SshException
    {
        SshException savedException = null;

        FormatHandler h = getFormatHandler();

        unwindTo( 2 );

        try
        {
            openOutput();

            if ( currentSegment != null )
            {
                if ( state != 1 || getMode() != 5 || currentSegment.getElementCount() > 0 )
                {
                    flushSegment();
                }
            }

            transactionSet = findLoop( id );

            // A missing schema is only reported and does not stop the call. The transaction then
            // continues with a null set, so later segments are built without a schema.
            if ( transactionSet == null )
            {
                onError( 1005, "Could not find schema for transaction set " + id );
            }

            savedState = state;
            state      = 3;

            if ( h.hasTransactionHeader() )
            {
                transactionSegment = new Segment();

                if ( h.getFormatType() == 1 )
                    ( (DefaultDelimiters) h ).setAgency( getControllingAgency() );
                else if ( h.getFormatType() == 2 )
                    ( (X12Format) h ).setAgencyCode( getControllingAgency() );

                h.writeTransactionHeader( transactionSet, id, transactionSegment );

                beginSegment( transactionSegment );

                // The header counts as the first segment, so the trailer gets a count that
                // includes both header and trailer.
                segmentCount = 1;
            }
            else
            {
                segmentCount = 0;
            }

            transactionCount++;

            openLoops = new Vector();
        }
        catch ( SshException e )
        {
            savedException = e;
        }
        finally
        {
            if ( savedException != null )
            {
                onError( savedException.getCode(), savedException.getMessage() );
            }
        }

        if ( savedException != null )
            throw savedException;
    }

    public void startSegment( String tagName, String type, String description, boolean validOutside )
        throws SshException
    {
        // TA1 is allowed only directly inside an interchange. Other segments need an open
        // transaction unless validOutside is set.
        if ( tagName.equals( "TA1" ) )
        {
            if ( state != 1 )
            {
                throw Strings.invalidState( "Cannot create a new TA1 segment before creating a interchange first." );
            }
        }
        else if ( state != 3 && !validOutside )
        {
            throw Strings.invalidState( "Cannot create a new segment before creating a transaction first." );
        }

        if ( currentSegment != null )
        {
            flushSegment();
        }

        if ( transactionSet != null )
        {
            DataSection ds = transactionSet.getSection( tagName );
            // Falls back to segments the handler knows outside the transaction schema, for example
            // control segments.
            if (ds == null)
                ds = getFormatHandler().findSection( tagName );

            if ( ds == null )
            {
                throw Strings.notFound( tagName );
            }

            Segment seg = new Segment();

            seg.setDefinition( ds );

            if ( !Strings.isNullOrEmpty( type ) )
                seg.setTag( type );

            if ( !Strings.isNullOrEmpty( description ) )
                seg.setAltName( description );

            beginSegment( seg );
        }
        else
        {
            Segment seg = new Segment();

            seg.setTag( Strings.isNullOrEmpty( type ) ? tagName : type );

            if ( !Strings.isNullOrEmpty( description ) )
                seg.setAltName( description );

            beginSegment( seg );
        }

        segmentCount++;
    }

    public void endSegment()
        throws SshException
    {
        flushSegment();
    }

    public void endTransaction()
        throws SshException
    {
        flushSegment();

        FormatHandler h = getFormatHandler();

        if ( state == 3 )
        {
            if ( h.hasTransactionTrailer() )
            {
                // The trailer counts itself. Example: a header, 3 body segments and the trailer
                // give 5.
                segmentCount++;

                currentSegment = new Segment();

                h.writeTransactionTrailer( transactionSet, transactionSegment, currentSegment, segmentCount );

                flushSegment();
            }
        }

        transactionSet     = null;
        transactionSegment = null;

        // In transaction-only mode there is no enclosing interchange, so the output is closed as
        // soon as the transaction ends.
        if ( isTransactionOnly() )
        {
            state = 0;

            closeOutput();
        }
        else
        {
            state = savedState;
        }
    }

    public void endGroup()
        throws SshException
    {
        flushSegment();

        if ( state == 3 )
            endTransaction();

        if ( state != 2 )
            throw Strings.invalidState( "There is no open functional group" );

        FormatHandler h = getFormatHandler();

        // Standard 5 writes no group trailer, nor do the markup formats (2, 6: their trailers are the input's).
        if ( h.getFormatType() != 5 && h.getFormatType() != 2 && h.getFormatType() != 6 )
        {
            currentSegment = new Segment();

            h.writeGroupTrailer( groupSegment, currentSegment, transactionCount );

            flushSegment();
        }

        state = 1;

        groupSegment = null;
    }

    public void endInterchange()
        throws SshException
    {
        flushSegment();

        if ( state == 2 )
        {
            endGroup();
        }
        else if ( state == 3 )
        {
            // If the open transaction sits inside a group, endGroup closes the transaction first
            // and then the group.
            if ( savedState == 2 )
                endGroup();
            else
                endTransaction();
        }

        FormatHandler h = getFormatHandler();

        if ( state == 1 && h.hasInterchangeTrailer() )
        {
            currentSegment = new Segment();

            // With no groups, the trailer gets the transaction count; otherwise it gets the group
            // count.
            h.writeInterchangeTrailer( interchangeSegment, currentSegment, groupCount == 0 ? transactionCount : groupCount );

            flushSegment();
        }

        state = 0;

        interchangeSegment = null;

        closeOutput();
    }

    public void setElementText( String text, boolean last )
    {
        // With last set, the text goes to the element that was just ended, since endElement has
        // already moved the index on.
        int index = last ? elementIndex - 1 : elementIndex;

        DataElement e = null;

        if ( index < currentSegment.getElementCount() )
        {
            e = currentSegment.getElement( index );
        }

        if ( e == null )
        {
            currentSegment.requireElement( index );

            e = currentSegment.getElement( index );
        }

        e.setText( text );
    }

    public void startLoop( String loopName )
        throws SshException
    {
        if ( state != 3 )
            throw Strings.invalidState( "Cannot start a loop before creating a transaction first." );

        if ( currentSegment != null )
            flushSegment();

        openLoops.add( loopName );

        // A loop named "*" is tracked on the stack but produces no markup in either mode.
        if ( getMode() == 2 && Strings.compareText( loopName, "*" ) != 0 )
        {
            writeRaw( "<" + loopName + " " + "type" + "=\"" + "Loop" + "\">" );
        }

        if ( getMode() == 6 && Strings.compareText( loopName, "*" ) != 0 )
        {
            ( (EdifactFormat) getFormatHandler() ).attach( documentReader );
            documentReader.beginNode();
            documentReader.writeAttribute( syntaxVersion, "Loop", 2 );
            documentReader.writeName( loopName );
            documentReader.closeStartTag();
        }
    }

    public void endLoop()
        throws SshException
    {
        if ( openLoops.size() == 0 )
            throw Strings.invalidState( "No loop need to end." );

        if ( currentSegment != null )
            flushSegment();

        String closeLoop = (String) openLoops.lastElement();
        openLoops.removeElementAt( openLoops.size() - 1 );

        if ( getMode() == 2 && Strings.compareText( closeLoop, "*" ) != 0 )
        {
            String tagName = "/" + closeLoop;

            writeRaw( "<" + tagName + ">" );
        }

        if ( getMode() == 6 && Strings.compareText( closeLoop, "*" ) != 0 )
        {
            documentReader.writeEndTag();
            documentReader.endNode();
        }
    }

    public void writeElement( String value )
    {
        requireSegment();
        beginElement();

        currentSegment.setElementValue( elementIndex, value );

        endElement();
    }

    public void beginElement()
    {
        requireSegment();

        if ( elementStarted )
        {
            endElement();
        }

        // With a schema, writing past the last element the schema defines is an error. Without a
        // schema any position is accepted.
        if ( currentSegment.getSchemaElement( elementIndex ) == null && currentSegment.getDefinition() != null )
            throw new SshException( 1010, "Transaction schema does not include a data element at position " + ( elementIndex ) );

        componentIndex    = -1;
        subComponentIndex = -1;
        elementStarted    = true;
    }

    public void endElement()
    {
        requireSegment();

        if ( elementStarted )
        {
            elementIndex++;
            elementStarted = false;
        }
    }

    public void writeRepeat()
    {
        requireSegment();

        if ( getFormatHandler().supportsRepetition() == false )
            throw new SshException( 1010, "The current EDI standard/version does not support repeatable elements." );

        if ( getDelimiters().getRepetitionSeparator() == '\0' )
            throw new SshException( 1010, "A RepeatDelimiter must be set before starting a new document if repeated elements are used." );

        // When the element is already ended, the index steps back so the repeat is added to that
        // element, not to the next one.
        if ( elementStarted == false )
            elementIndex--;

        currentSegment.getElement( elementIndex ).addRepeat();

        componentIndex = -1;
        subComponentIndex = -1;
    }

    public void writeComponent( String value )
    {
        requireSegment();

        if ( !elementStarted )
            throw new SshException( 1010, "StartElement must be called before calling WriteComponentString." );

        // Components are numbered from 0 because beginElement sets the index to -1. Each new
        // component resets the sub-component count.
        currentSegment.setComponentValue( elementIndex, ++componentIndex, value );

        subComponentIndex = -1;
    }

    public void writeSubComponent( String value )
    {
        requireSegment();

        if ( !elementStarted )
            throw new SshException( 1010, "StartElement must be called before calling WriteComponentString." );

        currentSegment.setSubComponentValue( elementIndex, componentIndex, ++subComponentIndex, value );
    }

    public void writeGroupTag( boolean begin )
    {
        if ( getMode() == 2 )
        {
            if ( ( currentSegment != null ) && ( currentSegment.getElementCount() > 0 ) )
                flushSegment();

            writeRaw( "<" + ( begin ? "FunctionalGroup" : "/FunctionalGroup" ) + ">" );
        }
    }

    // ---------- Internal helpers ----------

    @Override
    protected String handleProperty( ParameterToken attribute )
        throws SshException
    {
        if ( attribute.nameEquals( "ElementDelimiter" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( getElementDelimiter() );
            else
                setElementDelimiter( getCharValue( attribute ) );
        }
        else if ( attribute.nameEquals( "SegmentDelimiter" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( getSegmentDelimiter() );
            else
                setSegmentDelimiter( getCharValue( attribute, true ) );
        }
        else if ( attribute.nameEquals( "ComponentDelimiter" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( getComponentDelimiter() );
            else
                setComponentDelimiter( getCharValue( attribute ) );
        }
        else if ( attribute.nameEquals( "ReleaseChar" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( getReleaseChar() );
            else
                setReleaseChar( getCharValue( attribute ) );
        }
        else if ( attribute.nameEquals( "RepetitionChar" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( getRepetitionChar() );
            else
                setRepetitionChar( getCharValue( attribute ) );
        }
        else  if ( attribute.nameEquals( "IncludeUNA" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( isIncludeUna() );
            else
                setIncludeUna( attribute.getBoolean() );
        }
        else if ( attribute.nameEquals( "EdifactSyntaxVersion" ) )
        {
            if ( attribute.isValueless() )
                return getEdifactSyntaxVersion();
            else
                setEdifactSyntaxVersion( attribute.getString() );
        }
        else if ( attribute.nameEquals( "SegmentSuffix" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( getLineEndMode() );
            else
                setLineEndMode( attribute.getInt() );
        }
        else if ( attribute.nameEquals( "encoding" ) )
        {
            if ( attribute.isValueless() )
                return getEncoding();
            else
                setEncoding( attribute.getString() );
        }
        else if ( attribute.nameEquals( "CloseStreamAfterInterchange" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( isCloseStreamAfterInterchange() );
            else
                setCloseStreamAfterInterchange( attribute.getBoolean() );
        }
        else if ( attribute.nameEquals( "CrossFieldValidationEnabled" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( isCrossFieldValidation() );
            else
                setCrossFieldValidation( attribute.getBoolean() );
        }
        else if ( attribute.nameEquals( "FieldDatatypeValidationEnabled" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( isFieldDatatypeValidation() );
            else
                setFieldDatatypeValidation( attribute.getBoolean() );
        }
        else if ( attribute.nameEquals( "TransactionOnly" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( isTransactionOnly() );
            else
                setTransactionOnly( attribute.getBoolean() );
        }
        else if ( attribute.nameEquals( "IncludeEmptyElements" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( isIncludeEmptyElements() );
            else
                setIncludeEmptyElements( attribute.getBoolean() );
        }
        else if ( attribute.nameEquals( "ExpandQualifierValues" ) )
        {
            if ( attribute.isValueless() )
                return "" + ( isExpandQualifierValues() );
            else
                setExpandQualifierValues( attribute.getBoolean() );
        }
        else if ( attribute.nameEquals( "UNH2ControllingAgency" ) )
        {
            if ( attribute.isValueless() )
                return getControllingAgency();
            else
                setControllingAgency( attribute.getString() );
        }
        else
            return super.handleProperty( attribute );

        return "";
    }

    public void writeDataElement( DataElement dataElement, String trailer )
    {
        DataSection schema = currentSegment.getDefinition();

        AbstractDataSpec componentListToEnd = dataElement.getDefinition();

        // Moves forward through the schema positions until it reaches this element's definition,
        // so optional elements before it are skipped.
        if ( componentListToEnd != null && schema != null )
        {
            AbstractDataSpec current = currentSegment.getSchemaElement( elementIndex );

            while ( !current.equalsSpec( componentListToEnd ) )
            {
                elementIndex++;

                if ( elementIndex >= schema.size() )
                    throw Strings.notFound( dataElement.getId() );

                current = currentSegment.getSchemaElement( elementIndex );
            }
        }

        if ( dataElement.isComposite() )
        {
            int count = dataElement.getRepeatCount();

            if ( count > 0 )
            {
                beginElement();

                for ( int i = 0; i < count; i++ )
                {
                    dataElement.selectRepeat( i );

                    if ( i > 0 )
                    {
                        writeRepeat();
                    }

                    NodeContainer composite = dataElement.getComponents();

                    if ( composite != null && composite.size() > 0 )
                    {
                        for ( int j = 0; j < composite.size(); j++ )
                        {
                            SchemaNode comp = composite.getComponent( j );

                            // The flag is true when the component has sub-components. In that case
                            // the component text is written empty and the real values go in as
                            // sub-components.
                            boolean simple = comp.isSimple();

                            writeComponent( simple ? "" : comp.getRawValue() );

                            if ( simple )
                            {
                                if ( comp.getChildCount() <= 0 )
                                {
                                    writeSubComponent( comp.getRawValue() );
                                }
                                else
                                {
                                    for ( int k = 0; k < comp.getChildCount(); k++ )
                                    {
                                        writeSubComponent( comp.child( k ).getRawValue() );
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        writeComponent( dataElement.getValue() );
                    }
                }

                endElement();
            }
            else
            {
                beginElement();

                NodeContainer composite = dataElement.getComponents();

                if ( composite != null && composite.size() > 0 )
                {
                    for ( int j = 0; j < composite.size(); j++ )
                    {
                        SchemaNode comp = composite.getComponent( j );

                        boolean simple = comp.isSimple();

                        writeComponent( simple ? "" : comp.getRawValue() );

                        if ( simple )
                        {
                            if ( comp.getChildCount() <= 0 )
                            {
                                writeSubComponent( comp.getRawValue() );
                            }
                            else
                            {
                                for ( int k = 0; k < comp.getChildCount(); k++ )
                                {
                                    writeSubComponent( comp.child( k ).getRawValue() );
                                }
                            }
                        }
                    }
                }
                else
                {
                    writeComponent( dataElement.getValue() );
                }

                endElement();
            }
        }
        else
        {
            // no components

            int count = dataElement.getRepeatCount();

            if ( count > 0 )
            {
                for ( int i = 0; i < count; i++ )
                {
                    dataElement.selectRepeat( i );

                    if ( i > 0 )
                        writeRepeat();

                    writeElement( dataElement.getValue() );
                }
            }
            else
            {
                writeElement( dataElement.getValue() );
            }
        }

        // The trailer text (or the schema id when ids are used) goes on the element just written.
        setElementText( useSchemaId && dataElement.getAltName().length() > 0 ? dataElement.getAltName() : trailer, true );
    }

    /**
     * Also closes any open stream, even one supplied by the caller, and builds a fresh document
     * reader.
     */
    private void initState()
    {
        lineEndMode     = 0;
        writeMode       = 0;
        unaWritten      = false;

        savedState         = 0;
        transactionSet     = null;
        openLoops          = null;

        fileName           = "";

        buffer.clear();

        setLoopCount( 0 );

        clearCounters();

        if ( output != null )
        {
            try
            {
                output.close();
            }
            catch ( java.io.IOException e )
            {
                // ignore
            }

            output = null;
        }

        documentReader = new DocumentReader( listener, owner );
    }

    private void clearCounters()
    {
        state             = 0;
        sequenceNumber    = 0;
        segmentCount      = 0;
        groupCount        = 0;
        transactionCount  = 0;

        currentSegment     = null;
        interchangeSegment = null;
        groupSegment       = null;
        transactionSegment = null;

        elementIndex      = 0;
        componentIndex    = 0;
        subComponentIndex = 0;

        elementStarted    = false;
    }

    protected char getComponentDelimiter()
    {
        return getDelimiters().getComponentSeparator();
    }

    protected void setComponentDelimiter( char value )
    {
        if ( state == 0 )
            getDelimiters().setComponentSeparator( value );
    }

    protected char getElementDelimiter()
    {
        return getDelimiters().getElementSeparator();
    }

    protected void setElementDelimiter( char value )
    {
        if ( state == 0 )
            getDelimiters().setElementSeparator( value );
    }

    protected char getSegmentDelimiter()
    {
        return getDelimiters().getSegmentTerminator();
    }

    protected void setSegmentDelimiter( char value )
    {
        if ( state == 0 )
            getDelimiters().setSegmentTerminator( value );
    }

    protected char getRepetitionChar()
    {
        return getDelimiters().getRepetitionSeparator();
    }

    protected void setRepetitionChar( char value )
    {
        if ( state == 0 )
            getDelimiters().setRepetitionSeparator( value );
    }

    protected char getReleaseChar()
    {
        return getDelimiters().getReleaseCharacter();
    }

    protected void setReleaseChar( char value )
    {
        if ( state == 0 )
            getDelimiters().setReleaseCharacter( value );
    }

    private String getEdifactSyntaxVersion()
    {
        if ( getMode() == 1 )
            return ( (DefaultDelimiters) getFormatHandler() ).getSyntaxVersion();

        return "1";
    }

    private void setEdifactSyntaxVersion( String value )
    {
        if ( getMode() == 1 )
            ( (DefaultDelimiters) getFormatHandler() ).setSyntaxVersion( value );
    }

    private void openOutput()
        throws SshException
    {
        // Output is opened only at level 0, so nested starts reuse the stream already open.
        if ( state != 0 )
            return;

        // Mode 0 never overwrites: an existing file stops the output from opening.
        if ( fileName.length() > 0 && getWriteMode() == 0 &&
          Strings.fileExists( fileName ) )
            throw new SshException( 306, "File \"" + fileName + "\" exists and FileWriteMode is not set to " + "overwrite or append." );

        // Counters reset here so each new top-level document starts its sequence and segment
        // numbering from zero.
        clearCounters();

        ownsOutput = false;

        if ( output == null )
        {
            if ( fileName.length() > 0 )
            {
                try
                {
                    output = new FileOutputStream( fileName, getWriteMode() == 2 );
                }
                catch ( FileNotFoundException e )
                {
                    throw new SshException( 306, "An I/O exception has occurred: " + SshException.describe( e ) );
                }
            }
            else
            {
                // With no file name and noMemoryBuffer set, output stays null and the data reaches
                // only the listener.
                if ( !noMemoryBuffer )
                    output = new ByteArrayOutputStream();
            }

            ownsOutput = true;
        }
        else
        {
            ownsOutput = closeStreamAfterInterchange;
        }
    }

    private void closeOutput()
        throws SshException
    {
        // Open levels are closed first so their trailers are written before the flush.
        unwindTo( 0 );

        try
        {
            if ( output != null )
            {
                output.flush();

                if ( ownsOutput )
                {
                    if ( output instanceof ByteArrayOutputStream )
                    {
                        // The in-memory bytes are kept in the buffer before the stream is closed
                        // and dropped.
                        buffer.setData( ( (ByteArrayOutputStream) output ).toByteArray() );
                    }

                    output.close();

                    output = null;
                }
            }
        }
        catch ( java.io.IOException e )
        {
            throw new SshException( 306, "Error writing data." );
        }
    }

    private void unwindTo( int level )
        throws SshException
    {
        while ( state > level )
            closeLevel();
    }

    private void requireSegment()
        throws SshException
    {
        if ( currentSegment == null )
            throw new SshException( 1010, "A new segment must be started before writing elements or components to it." );
    }

    private void closeLevel()
        throws SshException
    {
        flushSegment();

        switch ( state )
        {
        case 1:
            endInterchange();
            break;

        case 2:
            endGroup();
            break;

        case 3:
            endTransaction();
            break;

        default:
            break;
        }
    }

    private void flushSegment()
        throws SshException
    {
        StringBuilder sb   = new StringBuilder();
        String         eol  = "";
        byte[]    data = null;
        int       flag       = 0;

        try
        {
            if ( currentSegment != null )
            {
                registerSegment();

                // Segments are validated only when the severity is non-zero. Cross-field checks
                // also need crossFieldValidation.
                if ( getSeverity() != 0 )
                {
                    currentSegment.setStrict( isFieldDatatypeValidation() );

                    currentSegment.validateElements( this, true );

                    if ( isCrossFieldValidation() )
                        currentSegment.validateSegment( this );
                }

                if ( getMode() == 2 )
                {
                    if ( lineEndMode == 1 )
                        eol = "\r";
                    else if ( lineEndMode == 2 )
                        eol = "\n";
                    else if ( lineEndMode != 0 )
                        eol = "\r\n";

                    X12Format handler = (X12Format) getFormatHandler();

                    handler.setCommentMode( getXmlCommentMode() );
                    handler.render( currentSegment, eol, isIncludeEmptyElements(), isExpandQualifierValues(), sb );
                }
                else if ( getMode() == 6 )
                {
                    ( (EdifactFormat) getFormatHandler() ).renderSegment( currentSegment, isIncludeEmptyElements(), isExpandQualifierValues(), sb, documentReader );
                }
                else
                {
                    // In mode 5, the FHS, BHS and MSH header segments at their matching level are
                    // rendered with flag 1.
                    if ( ( getMode() == 5 ) && ( ( state == 1 && Strings.textEquals( currentSegment.getTag(), "FHS" ) ) ||
                      ( state == 2 && Strings.textEquals( currentSegment.getTag(), "BHS" ) ) ||
                      ( state == 3 && Strings.textEquals( currentSegment.getTag(), "MSH" ) ) ) )
                        flag = 1;

                    currentSegment.renderTo( getDelimiters(), flag, isIncludeEmptyElements(), sb );
                }

                data = ByteUtil.toBytes( sb.toString(), getEncoding() );

                if ( output != null )
                    output.write( data );

                forwardData( data );

                currentSegment = null;

                // Mode 6 output adds no line ending here. In mode 2 the eol passed to render is
                // written again by writeLineEnding.
                if ( getMode() != 6 )
                    writeLineEnding();
            }
        }
        catch ( java.io.IOException e )
        {
            throw Strings.ioError( e );
        }
        finally
        {
            currentSegment    = null;
            elementIndex      = 0;
            componentIndex    = -1;
            subComponentIndex = -1;
        }
    }

    private void registerSegment()
        throws SshException
    {
       // Only the interchange, group and transaction headers are registered with the handler,
       // compared by identity.
       if ( ( currentSegment == interchangeSegment ) || ( currentSegment == groupSegment ) ||
            ( currentSegment == transactionSegment ) )
         getFormatHandler().registerControlSegment( currentSegment );
    }

    private void beginSegment( Segment seg )
    {
        currentSegment    = seg;
        subComponentIndex = -1;
        componentIndex    = -1;
        elementIndex      = 0;
        elementStarted    = false;

        // Each segment gets the next sequence number, starting at 0 for each document.
        seg.setOccurrence( sequenceNumber++ );
    }

    private void writeRaw( String rawData )
    {
        byte[] data = ByteUtil.toBytes( rawData, getEncoding() );

        writeBytes( data, 0, data.length );
    }

    private void writeBytes( byte[] data, int offset, int count )
        throws SshException
    {
        try
        {
            if ( data != null && count > 0 )
            {
                if ( output != null )
                    output.write( data, offset, count );

                forwardData( data );

                // A line ending follows each raw write, for example the header text or loop tags.
                writeLineEnding();
            }
        }
        catch ( java.io.IOException e )
        {
            throw Strings.ioError( e );
        }
    }

    private void writeLineEnding()
        throws java.io.IOException
    {
        byte[] data;

        if ( lineEndMode == 1 )
            data = ByteUtil.toBytes( "\r", getEncoding() );
        else if ( lineEndMode == 2 )
            data = ByteUtil.toBytes( "\n", getEncoding() );
        else if ( lineEndMode != 0 )
            data = ByteUtil.toBytes( "\r\n", getEncoding() );
        else
            return;

        if ( output != null )
            output.write( data );

        forwardData( data );
    }

    // ---------- Listener callbacks ----------

    @Override
    public void onError( int code, String text )
    {
        if ( listener != null )
            listener.onError( code, text );
    }

    @Override
    public void onValidationWarning( int category, String message, int occurrence, String tag, String code, String severity, String detail, int position, int start, int end )
    {
        forwardRecord( category, message, occurrence, tag, severity, detail, position );
    }

    public void forwardRecord( int code, String text, int line, String field, String value, String context, int severity )
    {
        if ( listener != null )
            listener.onRecord( code, text, line, field, value, context, severity );
    }

    public void forwardData( byte[] buffer )
    {
        if ( listener != null )
            listener.onData( buffer );
    }
}
