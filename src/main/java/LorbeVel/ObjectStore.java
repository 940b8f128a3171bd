package LorbeVel;

/**
 * File-level operations for a storage backend.
 */
public abstract interface ObjectStore
{
  public abstract void transferFile(String sourcePath, String destinationPath, String fileName)
    throws ODataException;
  
  /**
   * The mode's meaning is defined by implementations.
   */
  public abstract MethodLookup openFile(String sourcePath, int mode)
    throws ODataException;
}
