package LorbeVel;

import java.util.Vector;

public interface ResourceBrowser {

  /**
   *Returns a {@code Vector} of resource paths found under the given path.
   *@param path the path to find resources for.
   *
   *@return A {@code Vector} of resource paths.
   *@exception ODataException If the resources cannot be listed.
   *
   */
  public Vector listResources( String path ) throws ODataException;


  /**
   * Returns the value of the named property for the resource at the given path.
   */
  public String getResourceProperty( String path, String property ) throws ODataException;


  /**
   * Names of the properties that getResourceProperty can be asked for.
   */
  public String[] getPropertyNames();
  public String getCatalogName();

  /**
   * Sets the value of the named property; a browser whose properties are read-only refuses it.
   */
  default void setPropertyValue( String name, String value ) throws ODataException {
    throw new ODataException("rsb:item", "Setting attributes is not supported by " + getCatalogName() + ".");
  }
}
