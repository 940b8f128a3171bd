package LorbeVel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe cache of values by key (IfStatement keeps the truth of each expression text it
 * has evaluated).
 */
class LookupCache<K, V>
{
	private final ConcurrentHashMap<K, V> values = new ConcurrentHashMap<K, V>();

	/** When key is cached, puts its value in out[0] and returns true; otherwise returns false. */
	boolean tryGet(K key, V[] out)
	{
		V value = values.get(key);
		if (value == null)
			return false;
		out[0] = value;
		return true;
	}

	void put(K key, V value)
	{
		values.put(key, value);
	}
}
