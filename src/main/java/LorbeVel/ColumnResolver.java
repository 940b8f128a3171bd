package LorbeVel;

import java.util.Collections;
import java.util.List;

/**
 * Finds the matcher that accepts a given key.
 */
public class ColumnResolver
{
    private final List<NameMatcher>   matchers;

    /**
     * Creates a new resolver; the list is sorted.
     * <p>
     * @param list A list of key matchers.
     */
    public ColumnResolver( List<NameMatcher> list )
    {
        this.matchers = list;

        // Sorts the caller's list in place, so resolve returns the first match in the matchers'
        // natural order.
        Collections.sort( this.matchers );
    }

    /**
     * Resolves an item name.
     * <p>
     * @param item The item name to resolve.
     * @return The resolved matcher, null if not found.
     */
    public NameMatcher resolve( ItemNameComparator item )
    {
        return resolve( item.name );
    }

    /**
     * Resolves a key.
     * <p>
     * @param key The key to resolve.
     * @return The first matcher that accepts the key, null if not found.
     */
    public NameMatcher resolve( String key )
    {
        for (NameMatcher m : matchers)
        {
            if ( m.matches( key ) )
                return m;
        }

        return null;
    }
}
