package LorbeVel;

import java.util.ArrayList;

/**
 * OData JSON feed reader for navigation properties: the parent rows come from the repeat paths
 * given to init, and the navigation (sub-repeat) paths are grouped into them.
 */
public class JsonAggregator extends JsonParser
{
	public JsonAggregator(ConfigSession context) throws ODataException
	{
		super(context);
	}

	/** The sub-repeat paths, kept out of the outer record and grouped below it. */
	public void addExcludePaths(ArrayList<String> paths)
	{
		addGroupPaths(paths);
	}
}
