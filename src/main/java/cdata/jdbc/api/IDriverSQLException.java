package cdata.jdbc.api;

import LorbeVel.HttpErrorException;

/**
 * Extra error details a driver SQL exception can expose, keyed by error source or code, over the
 * underlying HTTP error.
 */
public interface IDriverSQLException {
    /**
     * Gets whether the SQL Exception contains the given error source
     * @param code The error source code
     * @return True if the error source is found.
     */
    boolean containsErrorSource(String code);
    
    /**
     * Gets the error code for the given error source
     * @param code The error source code
     * @return The integer error code
     */
    int getErrorCodeFromSource(String code);
    
    /**
     * Gets whether the error contains the given code
     * @param code The error code
     * @return True if the code is found
     */
    boolean containsErrorCode(int code);
    
    /**
     * Gets the string value of a property of the error
     * @param property The property to search for
     * @return The value of the property
     */
    String findErrorProperty(String property);
    
    /**
     * Gets a formatted string of the error records
     * @return A fully formatted message
     */
    String formatErrorRecords();
    
    /**
     * Visits every element of the error
     * @param visitor The object that visits the elements
     * @throws java.lang.Exception An exception that was thrown by the visitor
     */
    void visit(Object visitor) throws Exception;
    
    /**
     * Gets the underlying error
     * @return The underlying error
     */
    HttpErrorException unwrap();    
}
