package LorbeVel;

/**
 * Holds a RowReader and closes it when released.
 */
public class ResourceHolder implements Releasable
{
  public RowReader resource;

  public ResourceHolder(RowReader resource)
  {
    this.resource = resource;
  }

  @Override
  public void release() throws Exception
  {
    // Nulling the resource after closing makes a second release do nothing.
    if (resource != null)
    {
      resource.close();
      resource = null;
    }
  }
}
