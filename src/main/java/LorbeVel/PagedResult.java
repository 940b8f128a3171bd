package LorbeVel;

import java.util.Vector;

class PagedResult
{
	/**
	 * Holds one page of entries, its offset, and the link to the next page; nextLink is empty by
	 * default.
	 */
	public Vector<Certificate2> entries = null;
	public long offset = 0;
	public String nextLink = ""; 
}
