package LorbeVel;

/**
 * Clears the connection's metadata cache and, for the CREDENTIALS target,
 * resets the OAuth state of the steps that support it.
 */
public class CredentialsRefreshStep extends StatementExecutor
{
	@Override
	public ResultSet2 execute()
		throws Exception
	{
		ResetStatement options = statement.getResetStatement();
		MetadataCache cache = ((Connection2) connection).getMetadataCache();
		
		// Without a cache the clear step is skipped, but the credentials reset still runs.
		if (cache != null) {
			
			if (options.isResetAll()){
				cache.clearAll();			
			}
			
			else if (options.isResetCurrent())
				cache.clear();
		}
		
		
		
		// The target is compared case-insensitively.
		if (StringHelper.equalsIgnoreCase(options.getTarget(), "CREDENTIALS")) {
			Connection3 leaf = getFirstStep();

			// Walks the whole step chain and resets every OAuth-capable step, not just the first
			// one.
			while (leaf != null)
			{
				if (leaf instanceof OAuthProvider)
				{
					try
					{
						((OAuthProvider) leaf).resetOAuth();
						// A shared cache is cleared again after each successful reset.
						if (cache != null && cache instanceof SharedMetadataCache)
							cache.clear();
					}
					catch (Exception ex) {
						// A failed reset is only logged, so the remaining steps are still
						// processed.
						session.log(2, LogCategory.GENERAL,
								LogFormatter.format("Parameter: {0}", new Object[] {"ResetOAuth failed. Error:"+StringHelper.describe(ex)}));
					}
				}
				leaf = leaf.getNext();
			} 
		}
		
		// Always reports a result with count zero.
		return new ResultBuilder(session, null).withCount(0).build();

	}

}
