package LorbeVel;

/**
 * Builds and runs a graph of coders for one folder. Bind pairs link one coder's stream to
 * another's.
 */
class FolderDecoder 
{
    private CoderList nodeGraph = new CoderList();
    private CoderStreamList coders = new CoderStreamList();
    private IntKeyedList bindPairs = new IntKeyedList();
    private LongList packSizes = new LongList();
    private IntegerList packedStreams = new IntegerList();
    private StreamList unpackStreams = new StreamList();
    private String password = "";
    private StreamSource outputStream;

    /**
     * Stored as (inIndex, inStream, outIndex, outStream).
     */
    public void addBindPair( int inIndex, int inStream, int outIndex, int outStream ) 
    {
        bindPairs.add( new BindPair( inIndex, inStream, outIndex, outStream ) );
    }

    /**
     * With no bind pairs, the coders are chained in order. Each pair gets its own stream, written
     * by the in side and read by the out side.
     */
    public void connectCoders() 
    {
        if ( bindPairs.size() == 0 ) 
        {
            bindDefaultPairs();
        }

        for ( int i = 0; i < bindPairs.size(); i++ ) 
        {
            BindPair pair = bindPairs.getItem(i);
            CoderStream stream = new CoderStream( password );
            nodeGraph.getCoder( pair.inIndex ).setStream( pair.inStream, ( OutStream )stream );
            nodeGraph.getCoder( pair.outIndex ).setStream( pair.outStream, ( StreamSource )stream );
            coders.add( stream );
        }

        if ( outputStream != null ) 
        {
            IntegerList unboundInputs = findUnboundInputs();
            if ( unboundInputs.size() > 0 ) 
            {
                nodeGraph.getCoder( unboundInputs.get( 0 ) ).setStream( 0, outputStream );
            }
        }

        // Any in-stream left unbound is given an unpack stream: the first reuses the existing one,
        // and the rest get new streams that closeAll later copies into it.
        if ( unpackStreams.size() <= 0 )
            return;
        boolean reused = false;
        for ( int i = 0; i < nodeGraph.size(); i++ ) 
        {
            CoderBase coder = nodeGraph.getCoder( i );
            for ( int i2 = 0; i2 < coder.getOutputCount(); i2++ ) 
            {
                if ( findBindPair( i, i2 ) != null )
                    continue;
                if ( !reused ) 
                {
                    // the first unbound stream reuses the existing output
                    coder.setStream( i2, unpackStreams.get( 0 ) );
                    reused = true;
                } 
                else 
                {
                    CoderStream stream = new CoderStream( password );
                    coders.add( stream );
                    coder.setStream( i2, ( OutStream )stream );
                    unpackStreams.add( stream );
                }
            }
        }
    }

    public void runCoders() 
    {
        for ( int i = 0; i < coders.size(); i++ ) 
        {
            CoderStream stream = coders.getAt( i );
            if ( stream != null ) 
            {
                stream.reset();
            }
        }
    }

    /**
     * Fills packedStreams level by level, starting from coders with no predecessor. Each coder is
     * added once, at the first level that reaches it.
     */
    public void orderCoders() 
    {
        connectCoders();
        IntegerList level = findUnboundInputs();
        packedStreams.addAll( level );
        for ( ; level != null && level.size() > 0; level = nextTopologicalLevel( level ) ) 
        {
            IntegerList next = nextTopologicalLevel( level );
            for ( int i = 0; i < next.size(); i++ ) 
            {
                if ( !packedStreams.contains( next.get( i ) ) ) 
                {
                    packedStreams.add( next.get( i ) );
                }
            }
        }
    }

    public void resetState() 
    {
        nodeGraph.clear();
        coders.clear();
        bindPairs.clear();
        packedStreams.clear();
        packSizes.clear();
    }

    /**
     * Order matters: the graph must be connected and ordered before inputs, the output and sizes
     * are assigned. The coders are reset even when decoding fails.
     */
    public void decodeFolder( ChannelState channel, StreamInfos streamInfos, DataSource2 dataSource, OutStream output ) 
    {
        DataSource2 source = dataSource;
        nodeGraph.setSettings( channel.settings );
        orderCoders();
        setCoderInputs( channel, streamInfos, source );
        setFinalOutput( output );
        setUnpackSizes( channel.timestamps );
        try 
        {
            collectUnpackSizes();
            closeAll();
        } 
        catch ( AbortException abort ) 
        {
            throw abort;
        } 
        catch ( Exception e ) 
        {
            // When a special frame is present, any failure is reported as a missing or incorrect
            // password, code 105.
            if ( channel.hasSpecialFrame() ) 
            {
                throw new SshException( 105, "The password is missing or incorrect." );
            }
            throw new SshException( e );
        } 
        finally 
        {
            runCoders();
        }
    }

    /**
     * For n coders this gives n-1 pairs; for example, 3 coders give 0→1 and 1→2.
     */
    private void bindDefaultPairs() 
    {
        for ( int i = 0; i < nodeGraph.size() - 1; i++ ) 
        {
            addBindPair( i, 0, i + 1, 0 );
        }
    }

    private BindPair findBindPair( int inIndex, int inStream ) 
    {
        for ( int i = 0; i < bindPairs.size(); i++ ) 
        {
            BindPair pair = bindPairs.getItem(i);
            if ( pair.inIndex == inIndex && pair.inStream == inStream ) 
            {
                return pair;
            }
        }
        return null;
    }

    private IntegerList nextTopologicalLevel( IntegerList current ) 
    {
        IntegerList next = new IntegerList();
        for ( int i = 0; i < current.size(); i++ ) 
        {
            IntegerList successors = findSuccessors( current.get( i ) );
            for ( int i2 = 0; i2 < successors.size(); i2++ ) 
            {
                if ( !next.contains( successors.get( i2 ) ) ) 
                {
                    next.add( successors.get( i2 ) );
                }
            }
        }
        return next;
    }

    private IntegerList findUnboundInputs() 
    {
        IntegerList result = new IntegerList();
        for ( int i = 0; i < nodeGraph.size(); i++ ) 
        {
            if ( findPredecessors( i ).size() == 0 ) 
            {
                result.add( i );
            }
        }
        return result;
    }

    private IntegerList findUnboundOutputs() 
    {
        IntegerList result = new IntegerList();
        for ( int i = 0; i < nodeGraph.size(); i++ ) 
        {
            if ( findSuccessors( i ).size() == 0 ) 
            {
                result.add( i );
            }
        }
        return result;
    }

    private IntegerList findPredecessors( int coderIndex ) 
    {
        IntegerList result = new IntegerList();
        for ( int i = 0; i < bindPairs.size(); i++ ) 
        {
            if ( bindPairs.getItem(i).outIndex == coderIndex ) 
            {
                result.add( bindPairs.getItem(i).inIndex );
            }
        }
        return result;
    }

    private IntegerList findSuccessors( int coderIndex ) 
    {
        IntegerList result = new IntegerList();
        for ( int i = 0; i < bindPairs.size(); i++ ) 
        {
            if ( bindPairs.getItem(i).inIndex == coderIndex ) 
            {
                result.add( bindPairs.getItem(i).outIndex );
            }
        }
        return result;
    }

    @SuppressWarnings( "unused" )
    private void collectUnpackSizes() 
    {
        for ( int i = 0; i < packedStreams.size(); i++ ) 
        {
            CoderBase coder = nodeGraph.getCoder( packedStreams.get( i ) );
            coder.prepare();
            coder.validateSizes();
            long sum = 0;
            for ( int i1 = 0; i1 < coder.getCoderInfo().numInStreams; i1++ ) 
            {
                long size = coder.getInSize( i1 ).getValue();
                packSizes.add( size );
            }
        }
    }

    /**
     * Appends each extra unpack stream to the first, then resets it.
     */
    private void closeAll() 
    {
        if ( unpackStreams.size() > 1 ) 
        {
            OutStream output = unpackStreams.get(0);
            for ( int i = 1; i < unpackStreams.size(); i++ ) 
            {
                CoderStream stream = ( CoderStream )unpackStreams.get( i );
                copyStream( stream, output );
                stream.reset();
            }
        }
        runCoders();
    }

    @SuppressWarnings( "unused" )
    private static void copyStream( CoderStream input, OutStream output ) 
    {
        byte[] buffer = new byte[4096];
        int i = 0;
        while ( ( i = input.read( buffer, 0, buffer.length ) ) > 0 ) 
        {
            output.write( buffer, 0, i );
        }
    }

    @SuppressWarnings("unused")
    private void setFinalOutput( OutStream outStream ) 
    {
        IntegerList unboundOutputs = findUnboundOutputs();
        // The graph must end in exactly one coder, which receives the caller's output.
        if ( unboundOutputs.size() != 1 ) 
        {
            throw new SshException( "Destination coder is not unique." );
        }
        nodeGraph.getCoder( unboundOutputs.get(0) ).setStream( 0, outStream );
    }

    /**
     * Packed streams are taken in order from channel.scratch, one per input stream of each source
     * coder. Seeking is deferred only for single-input coders.
     */
    private void setCoderInputs( ChannelState channel, StreamInfos streamInfos, DataSource2 dataSource ) 
    {
        int streamIndex = 0;
        IntegerList unboundInputs = findUnboundInputs();
        for ( int i1 = 0; i1 < unboundInputs.size(); i1++ ) 
        {
            CoderBase coder = nodeGraph.getCoder( unboundInputs.get( i1 ) );
            CoderInfo info = coder.getCoderInfo();
            for ( int i3 = 0; i3 < info.numInStreams; i3++ ) 
            {
                StreamSpan span = streamInfos.getStreamInfo( channel.scratch.get( streamIndex++ ) );
                RangeInputStream range = new RangeInputStream( dataSource, span.offset, span.length );
                coder.setStream( i3, range );
                range.setDeferSeek( info.numInStreams == 1 );
            }
        }
    }

    /**
     * Sizes are taken in order, one per out-stream of each packed coder. Running out of sizes
     * throws.
     */
    private void setUnpackSizes( LongList sizes ) throws SshException
    {
        int sizeIndex = 0;
        for ( int i1 = 0; i1 < packedStreams.size(); i1++ ) 
        {
            CoderBase coder = nodeGraph.getCoder( packedStreams.get( i1 ) );
            for ( int i2 = 0; i2 < coder.getCoderInfo().numOutStreams; i2++ ) 
            {
                if ( sizeIndex >= sizes.size() ) 
                {
                    throw new SshException( "unpacked size invalid" );
                }
                coder.getOutSlot( i2 ).setSize( sizes.getLong( sizeIndex ) );
                sizeIndex++;
            }
        }
    }

    public void setPassword( String password ) 
    {
        this.password = password;
    }

    public void release() 
    {
    }
}
