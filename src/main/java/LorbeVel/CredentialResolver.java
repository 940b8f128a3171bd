package LorbeVel;

import java.util.Hashtable;

/**
 * Resolves credentials for a query and returns the PageProvider to use.
 */
public interface CredentialResolver
{
  public abstract PageProvider resolve(AbstractQueryExecutor executor, Connection2 connection, ConfigSession session, Hashtable properties, ResultHandle handle, QueryRef queryRef, Object context, int mode) throws ODataException;
}
