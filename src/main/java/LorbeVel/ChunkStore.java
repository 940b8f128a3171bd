package LorbeVel;

/**
 * Thin wrapper over one ChunkDatabase; open must run before any other method.
 */
class ChunkStore
{
	private ChunkDatabase db = null;


	public ChunkStore( )
	{
	}


	public void open( DataSource2 con, String sSource )
	{
		db = new ChunkDatabase( con, sSource );
		db.open();
	}


	public int count( )
	{
		return db.records.size();
	}


	public ChunkRecord recordAt( int iRecord )
	{
		return db.records.get(iRecord);
	}


	/**
	 * For each stream, copies its data only when the sink can accept at least one of its bitstream
	 * entries.
	 */
	public void processMatches( StreamSink out, String sSource, DataSource2 con )
	{
		for( int i=0; i<db.streams.size(); i++ )
		{
			ChannelState stream = db.streams.get(i);

			boolean bMatchFound = false;
			for( int j=0; j<stream.bitstream.size(); j++ )
			{
				if( out.isAvailable(stream.bitstream.get(j)) )
				{
					bMatchFound = true;
					break;
				}
			}
			if( bMatchFound )
			{
				// Preparing the stream must come before the writer is built and data is copied
				// into it.
				ChunkDatabase.prepareStream( stream, i, out, false, "" );
				ChunkWriter wh = new ChunkWriter( stream, db.records, out );
				ChunkDatabase.copyStream( stream, stream.histogram, sSource, con, wh );
				// Closing the writer after the copy finishes the output for this stream.
				wh.close();
			}
		}
	}


	/**
	 * Opens an empty record in the sink, or throws if the record holds data.
	 */
	public void removeEmpty( StreamSink out, int iRecord )
	{
		ChunkRecord rec = recordAt(iRecord);
		if( rec.hasData() )
		{
			throw new SshException("The file is not empty:" + rec.name);
		}
		// Records the sink cannot accept are skipped silently after the emptiness check.
		if( !out.isAvailable(iRecord) )
		{
			return;
		}
		out.openStream(iRecord, rec.isNull);
		if( rec.isNull == false )
		{
			// Start record as empty string
			out.write( iRecord, new byte[0], 0, 0 );
		}
		// The entry is closed with CRC -1 whether or not the empty write happened.
		out.closeEntry(iRecord, -1);
	}


	public void close( )
	{
		db.close();
	}


	public void commit( DataSource2 con )
	{
		db.commit( con );
	}
}
