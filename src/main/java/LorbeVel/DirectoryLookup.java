package LorbeVel;

import java.io.IOException;

/**
 * Directory access used for search, password checks and resolving names.
 */
public interface DirectoryLookup extends FileAccess
{
    DirectoryEntry[] search(final String base, final String filter, final String attributes) throws IOException, ODataException;
    
    /**
     * Checks the given credentials; the result is true or false, and I/O failures are thrown.
     */
    boolean authenticate(final String user, final String password) throws IOException, ODataException;
    
    String resolveName(final String name, final String base) throws IOException, ODataException;
    
    String getDisplayName(final String name) throws IOException, ODataException;
}
