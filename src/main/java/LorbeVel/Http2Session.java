/*
 * Holds the state of a client-side HTTP/2 session over an Http2Connection: two HPACK tables,
 * settings values, flow-control windows, a stream id counter and an idle deadline. sendPreface
 * writes the preface string, a SETTINGS frame and a WINDOW_UPDATE frame. startStream then builds a
 * FrameWriter for the next stream, and writeData, processData, flushFrames and checkTimeout act
 * through that writer. Each outgoing write and each processData call pushes the deadline forward
 * when timeoutSeconds is positive. Raw writes, options, headers and logging pass straight to the
 * connection.
 */
package LorbeVel;

import java.util.Vector;

class Http2Session
{
	private Http2Connection connection = null;

	private HpackStaticTable sendHeaders = new HpackStaticTable();
	private HpackStaticTable recvHeaders = new HpackStaticTable();
	private FrameWriter frameWriter = null;
	private boolean prefaceSent = false;

	/**
	 * Starts at 1 and grows by 2 per stream, so streams opened here get odd ids: 1, 3, 5 and so
	 * on.
	 */
	private int nextStreamId = 1;

	private int maxFrameSize = 4096;
	private int headerTableSize = 0;
	private int maxConcurrentStreams = 100;
	/**
	 * Serves as both the SETTINGS initial window and the WINDOW_UPDATE increment in sendPreface.
	 * clearState does not restore it, nor maxFrameLimit or the timeout fields.
	 */
	private int initialWindowSize = 2097152;
	private int maxHeaderListSize = 65535;
	private int maxFrameLimit = 16384;
	private int enablePush = 32768;
	/**
	 * Both windows start at 65535, and clearState restores them to that value.
	 */
	public int outboundWindow = 65535;
	public int inboundWindow = 65535;

	private String timeoutReason = "";
	private int timeoutSeconds = 0;
	/**
	 * Time in epoch milliseconds after which checkTimeout fires. It stays zero until a write or
	 * processData runs with timeoutSeconds above zero.
	 */
	private long deadline = 0;

	/** HPACK send table. */
	public HpackStaticTable getSendHeaders( ) { return this.sendHeaders; } 
	/** HPACK receive table. */
	public HpackStaticTable getRecvHeaders( )
	{ 
		return this.recvHeaders; 
	} 

	public int getConnectionState( )
	{ 
		return this.connection.getState();
	} 

	/** HTTP/2 Settings Max Frame Size setting. */
	public int getMaxFrameSize( ) { return this.maxFrameSize; }

	/** HTTP/2 Settings Header Table Size setting. */
	public int getHeaderTableSize( ) { return this.headerTableSize; }

	/** HTTP/2 Settings Initial Window Size setting. */
	public int getInitialWindowSize( ) { return this.initialWindowSize; }

	/** HTTP/2 Settings Max Header List Size setting. */
	public int getMaxHeaderListSize( ) { return this.maxHeaderListSize; }

	/** HTTP/2 Settings Max Frame Limit setting. */
	public int getMaxFrameLimit( ) { return this.maxFrameLimit; }

	public String getTimeoutReason( ) { return this.timeoutReason; }
	public int getTimeoutSeconds( ) { return this.timeoutSeconds; }

	public void setMaxFrameSize( int maxFrameSize ) { this.maxFrameSize = maxFrameSize; }
	public void setHeaderTableSize( int headerTableSize ) { this.headerTableSize = headerTableSize; }
	public void setMaxConcurrentStreams( int maxConcurrentStreams ) { this.maxConcurrentStreams = maxConcurrentStreams; }
	public void setInitialWindowSize( int initialWindowSize ) { this.initialWindowSize = initialWindowSize; }
	public void setMaxHeaderListSize( int maxHeaderListSize ) { this.maxHeaderListSize = maxHeaderListSize; }
	public void setMaxFrameLimit( int maxFrameLimit ) { this.maxFrameLimit = maxFrameLimit; }
	public void setEnablePush( int enablePush ) { this.enablePush = enablePush; }
	public void setTimeoutReason( String timeoutReason ) {  this.timeoutReason = timeoutReason; }
	public void setTimeoutSeconds( int timeoutSeconds ) { this.timeoutSeconds = timeoutSeconds; }

	/** HTTP/2 Preface Sent Flag. */
	public boolean isPrefaceSent( )

	{ 
		return this.prefaceSent;
	}

	Http2Session( Http2Connection con )
	{
		this.connection = con;
		// The HPACK tables are created by the field initializers, so clearState can reset them
		// here.
		clearState();
	}

	/** Detaches this session from its connection.
	 */
	public void detach( )
	{
		this.connection=null;
	}

/** Resets the stateful settings of the session. */
	public void clearState( )
	{
		// Dropping the writer means startStream must run again before writeData or flushFrames.
		this.frameWriter = null;

		this.sendHeaders.reset();
		this.recvHeaders.reset();

		this.maxFrameSize = 4096;
		this.headerTableSize = 0;
		this.maxConcurrentStreams = 100;
		this.maxHeaderListSize = 65535;
		this.enablePush = 32768;

		this.prefaceSent = false;

		this.nextStreamId = 1;
		this.outboundWindow = 65535;
		this.inboundWindow = 65535;
	}

	/** Sends the connection preface, the SETTINGS frame and a WINDOW_UPDATE frame. */
	public void sendPreface( )
	{
		this.connection.writeString( "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n" );

		SettingsFrame settingsFrame = new SettingsFrame();
		settingsFrame.setMaxConcurrentStreams( this.maxConcurrentStreams );
		settingsFrame.setInitialWindowSize( this.initialWindowSize );
		byte[] settings = settingsFrame.toBytes( );
		writeFrame( settings );
		logFrame( "Send HTTP/2 Frame type is SettingsFrame(" + settingsFrame.getSummary() + ").", "HTTP2" );

		WindowUpdateFrame windowUpdateFrame = new WindowUpdateFrame();
		windowUpdateFrame.setIncrement( this.initialWindowSize );
		byte[] windowUpdate = windowUpdateFrame.toBytes( );
		writeFrame( windowUpdate );
		logFrame( "Send HTTP/2 Frame type is WindowUpdateFrame(" + windowUpdateFrame.getSummary() + ").", "HTTP2" );

		// With the defaults this raises the window to 65535 + 2097152 = 2162687, matching the
		// increment just announced.
		this.inboundWindow += this.initialWindowSize;

		// Set only after all three writes have been issued.
		this.prefaceSent = true;
	}

	/** Opens a new stream and writes its headers. */
	public void startStream( Vector aFields, boolean endStream )
	{
		// Each call replaces the previous writer, so later data, flush and timeout calls reach
		// only the newest stream.
		this.frameWriter = new FrameWriter( this );
		this.frameWriter.setStreamId( this.nextStreamId );
		this.frameWriter.writeHeaders( aFields, endStream );
		// Advanced after the headers are written, so this stream keeps the id it was given.
		this.nextStreamId += 2;
	}

	public void writeData( byte[] buf, int offset, int length, boolean endStream )
	{
		// Requires an earlier startStream, since frameWriter is null until then.
		if( this.frameWriter.getStream() != null )
			this.frameWriter.writeData( buf, offset, length, endStream );
	}

	public void checkTimeout( )
	{
		// A timeout of zero or less turns the check off.
		if( this.timeoutSeconds <= 0 ) 
			return;
		
		// Example: with timeoutSeconds 30 and the last write at time t, the deadline is t + 30000.
		// Any check after that calls onTimeout, and it keeps doing so on each later check until
		// activity moves the deadline.
		if( this.frameWriter != null && System.currentTimeMillis() > deadline )
			frameWriter.onTimeout( );	
	}

	public void flushFrames( )
	{
		if( this.frameWriter.getStream() != null ) 
			frameWriter.flush( );
	}

	/** Used to reset the session. */
	public void reset( )
	{
		// Does the same as clearState and nothing more.
		clearState();
	}

	public void awaitResponse( )
	{
		this.connection.receiveResponse( );
	}

	public void processData( byte[] buf, int offset, boolean endStream )
	{
		if( this.timeoutSeconds > 0 ) 
			this.deadline = System.currentTimeMillis() + this.timeoutSeconds * 1000;

		// Unlike writeData, this also checks for a null writer, so data arriving before any stream
		// is ignored.
		if( this.frameWriter != null && this.frameWriter.getStream() != null )
			this.frameWriter.processData( buf, offset, endStream );
	}

	public void writeFrame( byte[] buf )
	{
		if( this.timeoutSeconds > 0 )
			this.deadline = System.currentTimeMillis() + this.timeoutSeconds * 1000;

		// Always sends the whole buffer with a flush flag of 1.
		sendRaw( buf, 0, buf.length, 1 );
	}

	public void sendRaw( byte[] byteBuf, int bufPos, int size, int writeFlush )
	{
		if( this.timeoutSeconds > 0 ) 
			this.deadline = System.currentTimeMillis() + this.timeoutSeconds * 1000;

		this.connection.write( byteBuf, bufPos, size, writeFlush );
	}

	public void setOption( int option, Object objOption )
	{
		this.connection.setOption( option, objOption );
	}

	public void addHeader( String header, String value )
	{
		this.connection.addHeader( header, value );
	}

	public void logFrame( String sArg, String aInfo )
	{
		this.connection.log( sArg, aInfo );
	}
}
