package LorbeVel;

/**
* A class implementing this interface is able to return a list of
* the column names and a list of the column types.
*/
public interface NameProvider
{

/**
 * Meant to be index-aligned with getColumnTypes.
 */
public String[] getColumnNames();

public String[] getColumnTypes();
}


/* EOF */
