package LorbeVel;

import java.util.HashMap;
import java.util.Vector;

/**
 * A parameter map of names and values.
 */
public interface Parameters {

	/**
	 * Named parameters that may hold several values each. Index arguments select one of a name's
	 * values or a position in the whole set.
	 */
	public String getString( String theParam ) throws ODataException;
	public String getString( String theParam, int theIndex ) throws ODataException;
	public int getInt( String theParam ) throws ODataException;
	public String[] getNames();
	public String[] getValues( String theParamName );
	public void setValue( String theParam, String theValue ) throws ODataException;
	public void setValueAt( String theParam, String theValue, int theIndex ) throws ODataException;
	public void setValueAt( int theIndex, String theParam ) throws ODataException;
	public void remove( String theParam ) throws ODataException;
	public void copyFrom ( Parameters myParam ) throws ODataException;
	/**
	 * The read-only state is set here. The shown code does not say which calls check it.
	 */
	public void setReadOnly ( boolean theStatus );
	public boolean isReadOnly();
	public HashMap getMap() throws ODataException;
	/** Whether the parameters are held in a map, so getMap can be walked. */
	default boolean hasMap() throws ODataException {
		return getMap() != null;
	}
	public void setMap( HashMap theMap ) throws ODataException;
	public Vector getVector() throws ODataException;
	public void setVector( Vector theMap ) throws ODataException;
	public int count(String theParam) throws ODataException;
	public void putValue(String theParam, String theValue) throws ODataException;
	public void setValues(String theParam, Vector theValue) throws ODataException;
	/** Gives the row a record read by a streaming reader: its column indexes and its values. */
	default void setValues( PathEscaper.Values theValues ) throws ODataException {
		setMap( theValues );
		setVector( theValues.vector );
	}
	/** Names the row by the path of the record it was read from. */
	public void setPath( String thePath ) throws ODataException;
	public String getValueAt( int theIndex ) throws ODataException;
	public String getValueAt( int theParam, int theIndex ) throws ODataException;
	public int getCountAt( int theParam ) throws ODataException;

	/** The first value of the parameter; the same as getString. */
	default String get( String theParam ) throws ODataException {
		return getString( theParam );
	}

	/** The value of the parameter at the index; the same as getString. */
	default String get( String theParam, int theIndex ) throws ODataException {
		return getString( theParam, theIndex );
	}

	/** The first value of the parameter; the same as getString. */
	default String getValue( String theParam ) throws ODataException {
		return getString( theParam );
	}

	/** The value of the parameter at the index; the same as getString. */
	default String getValue( String theParam, int theIndex ) throws ODataException {
		return getString( theParam, theIndex );
	}

	/** The first value of the parameter; the same as getString. */
	default String getProperty( String theParam ) throws ODataException {
		return getString( theParam );
	}

	/** Sets the value of the parameter; the same as setValue. */
	default void set( String theParam, String theValue ) throws ODataException {
		setValue( theParam, theValue );
	}

	/** Sets the value of the parameter; the same as setValue. */
	default void setProperty( String theParam, String theValue ) throws ODataException {
		setValue( theParam, theValue );
	}

	/** Adds a value to the parameter; the same as putValue. */
	default void put( String theParam, String theValue ) throws ODataException {
		putValue( theParam, theValue );
	}

	/** The number of values the parameter holds; the same as count. */
	default int getPropertyCount( String theParam ) throws ODataException {
		return count( theParam );
	}

	/** The number of values the parameter holds; the same as count. */
	default int getCount( String theParam ) throws ODataException {
		return count( theParam );
	}

	/** The value of the parameter at the index; the same as getString. */
	default String getPropertyAt( String theParam, int theIndex ) throws ODataException {
		return getString( theParam, theIndex );
	}

	/** The value of the parameter at the index; the same as getString. */
	default String getAt( String theParam, int theIndex ) throws ODataException {
		return getString( theParam, theIndex );
	}

	/** The value of the parameter at the index; the same as getString. */
	default String getValueAt( String theParam, int theIndex ) throws ODataException {
		return getString( theParam, theIndex );
	}

	/** The names of the parameters that match the pattern, where "*" stands for any text (case is ignored). */
	default String[] list( String thePattern ) {
		java.util.ArrayList<String> matches = new java.util.ArrayList<String>();
		String regex = "(?i)" + java.util.regex.Pattern.quote( thePattern ).replace( "*", "\\E.*\\Q" );
		String[] names = getNames();
		if ( names != null ) {
			for ( String name : names ) {
				if ( name != null && name.matches( regex ) ) {
					matches.add( name );
				}
			}
		}
		return matches.toArray( new String[0] );
	}



}
