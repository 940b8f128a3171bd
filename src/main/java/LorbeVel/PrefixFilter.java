package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of {@link ResultFilter} that filters
 * out columns with given prefixes.
 *
 */
public class PrefixFilter implements ResultFilter{

	/** The prefixes of the columns to exclude from the results */
	private String[] excludedPrefixes = null;
	
	/**
	 * Sets prefixes for columns to exclude.
	 * @param prefixes the prefixes to check for
	 */
	public void setExcludedPrefixes(String[] prefixes){
		excludedPrefixes = prefixes;
	}
	
	/**
	 * Filters results based on prefixes.
	 */
	@Override
	public void filterResults(CallPlan plan) throws Exception{
		// With no prefixes set, plan.results is left untouched.
		if (null == excludedPrefixes) return;
		List filteredResults = new ArrayList();
		for (ColumnSpec result : plan.headers){
			boolean existsInExcludedList = false;
			for (String excludeColumn : excludedPrefixes){
				// Matching is a case-sensitive startsWith on the column name, so the prefix "_"
				// drops every column starting with an underscore.
				if (result.getName().startsWith(excludeColumn)){
					existsInExcludedList = true;
					break;
				}
			}
			if (!existsInExcludedList) filteredResults.add(result);
		}
		// Headers are read and filtered results are written to results, so plan.headers keeps
		// every column.
		plan.results = (ColumnSpec[]) filteredResults.toArray(new ColumnSpec[0]);
	}

}
