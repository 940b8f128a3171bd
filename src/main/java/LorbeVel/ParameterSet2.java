package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The extra type information of a column as name/value pairs. It is kept as two flat
 * ["name","value",...] lists: the pairs of the explicit key names, which are interned and shared
 * between columns with equal keys, and the remaining pairs. The static helpers take a null set as
 * an empty one.
 */
final class ParameterSet2
{
    private final List<String> keys;
    private final List<String> args;

    private ParameterSet2(List<String> keys, List<String> args)
    {
        this.keys = keys;
        this.args = args;
    }

    /**
     * A set of the key pairs and the other pairs; null when both are null or empty.
     */
    static ParameterSet2 create(List<String> keys, List<String> args)
    {
        boolean noKeys = keys == null || keys.isEmpty();
        boolean noArgs = args == null || args.isEmpty();
        if (noKeys && noArgs)
        {
            return null;
        }
        return new ParameterSet2(noKeys ? null : keys, noArgs ? null : args);
    }

    /**
     * A set of one flat ["name","value",...] list.
     */
    static ParameterSet2 ofValues(List<String> values)
    {
        return create(null, values);
    }

    /**
     * The pairs of set without those whose names are in the table, followed by the table's pairs
     * (null values are left out), so the table's values replace the set's.
     */
    static ParameterSet2 removeMatching(ParameterSet2 set, Hashtable table)
    {
        if (table == null || table.isEmpty())
        {
            return set;
        }
        List<String> result = new ArrayList<String>();
        List<String> entries = set == null ? Collections.<String>emptyList() : set.getEntries();
        for (int i = 0; i + 1 < entries.size(); i += 2)
        {
            if (!containsName(table, entries.get(i)))
            {
                result.add(entries.get(i));
                result.add(entries.get(i + 1));
            }
        }
        for (Object o : table.entrySet())
        {
            Map.Entry e = (Map.Entry)o;
            if (e.getKey() != null && e.getValue() != null)
            {
                result.add(e.getKey().toString());
                result.add(e.getValue().toString());
            }
        }
        return ofValues(result);
    }

    /**
     * The value of the named pair (names match without regard to case); null when there is none.
     */
    static String getValue(ParameterSet2 set, String name)
    {
        if (set == null || name == null)
        {
            return null;
        }
        List<String> entries = set.getEntries();
        for (int i = 0; i + 1 < entries.size(); i += 2)
        {
            if (name.equalsIgnoreCase(entries.get(i)))
            {
                return entries.get(i + 1);
            }
        }
        return null;
    }

    /**
     * The names of the pairs, in order.
     */
    static String[] toArray(ParameterSet2 set)
    {
        if (set == null)
        {
            return new String[0];
        }
        List<String> entries = set.getEntries();
        String[] names = new String[entries.size() / 2];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = entries.get(2 * i);
        }
        return names;
    }

    /**
     * All pairs as one flat ["name","value",...] list: the key pairs first.
     */
    List<String> getEntries()
    {
        List<String> all = new ArrayList<String>();
        if (keys != null)
        {
            all.addAll(keys);
        }
        if (args != null)
        {
            all.addAll(args);
        }
        return all;
    }

    private static boolean containsName(Hashtable table, String name)
    {
        for (Object k : table.keySet())
        {
            if (k != null && k.toString().equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }
}
