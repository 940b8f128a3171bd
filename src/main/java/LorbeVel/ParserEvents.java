package LorbeVel;

/**
 * Callbacks raised while a stream is parsed.
 */
public interface ParserEvents {

	public void onText( String t );
	
	public void onStatusMessage( String stat, int sid, String msg );
	
	public void onBinaryData( byte[] data, String srcFile, String encoding, String rt64, boolean[] flags );
	
	public void onCount( int nTemplates );
	
	public void onNamedValue( int cp, String name );
	
	public void onChunk( int state, long code, int offset, byte[] data );
	
	public void onSequenceEnd( int length );
	
	public void onNamedValueChanged( int key, String value );

}
