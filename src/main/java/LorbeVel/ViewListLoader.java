package LorbeVel;

import java.util.List;

/**
 * Loads view names and queries by reflection from a callback object through listViews and
 * getView(String).
 */
class ViewListLoader
extends UserDefinedView
{
	private MethodInvoker reflector;
	private Object target;

	public ViewListLoader(Connection2 connection, Object viewCallback )
	{
		super(connection);
		target = viewCallback;

		// Results are cacheable only when a callback object exists.
		if( target != null )
			cacheable = true;
	}

	@Override
	protected void initialize() throws Exception
	{
		// Already loaded, so the callback is not called again.
		if( viewNames != null ) return;

		reflector = new MethodInvoker(target, 2);
		reflector.registerMethod(0, "listViews", new Class[0]);
		reflector.registerMethod(1, "getView", new Class[] { String.class });

		Object result = reflector.invokeMethod(0);
		// A result that is not a List means no views, so empty arrays are used.
		if( result instanceof List )
		{
			viewNames = (String[])((List)result).toArray(new String[0]);
			viewQueries = new String[viewNames.length];

			for( int i=0; i<viewNames.length; i++ )
			{
				result = reflector.invokeMethod(1, new Object[]{viewNames[i]});
				if( result == null )
				{
					// Empty view
					viewQueries[i] = "";
				}
				else
				{
					viewQueries[i] = (String)result;
				}
			}

			// Runs after all queries are filled, so the arrays are complete when checked.
			checkDuplicateViews();
		}
		else
		{
			viewNames = new String[0];
			viewQueries = new String[0];
		}
	}

	@Override
	protected boolean matchesFilter( int nFilter, String viewName, AbstractLoadStatement stmt )
	throws Exception
	{
		// No view ever matches a filter.
		return false;
	}

}
