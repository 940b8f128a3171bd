package LorbeVel;

import java.util.Hashtable;

/**
 * Resolves credentials for a query and returns the pager to use (the connection's PageProviderFactory
 * option names the implementing class).
 */
public interface CredentialResolver
{
  public abstract ResultPager resolve(AbstractQueryExecutor executor, Connection2 connection, ConfigSession session, Hashtable properties, ResultHandle handle, QueryRef queryRef, Object context, int mode) throws ODataException;
}
