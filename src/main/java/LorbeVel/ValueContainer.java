package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Insertion-ordered, synchronized value map whose keys are normalized; state tells whether an
 * absent key means missing or not loaded.
 */
class ValueContainer {

	private String name;
	private Map values;	
	private Scope2 scope;
	public FillState state;
	
	public ValueContainer(String name, Scope2 scope) {
		this.name = name;
		this.values = Collections.synchronizedMap(new LinkedHashMap());
		this.scope = scope;
		this.state = FillState.Empty;
	}
	
	public void setValue(String key, Object value) {
		key = MetadataCache.normalizeName(key);
		if (this.values.containsKey(key)) {
			// Removing first moves an existing key to the end of the insertion order.
			this.values.remove(key);
			this.values.put(key, value);
		} else {
			this.values.put(key, value);
		}
	}
	
	public List<Object> getValues(String key) {
		List retval = new ArrayList();
		if (key == null) {
			// Iterating a synchronized map needs a lock on the map itself.
			synchronized (values) {
				Iterator mapIterator = values.entrySet().iterator();
				while (mapIterator.hasNext()) {
					Map.Entry entry = (Map.Entry)mapIterator.next();
					retval.add(entry.getValue());
				}
			}
		} else {
			String normalizedKey = MetadataCache.normalizeName(key);
			if (this.values.containsKey(normalizedKey)) {
				retval.add(values.get(normalizedKey));				
			}
		}
		// Null means "not known here": the caller should load values unless the container is Full.
		if (key == null && state != FillState.Full) {
			return null;
		}
		if (retval.size() == 0 && state != FillState.Full) {
			return null;
		}
		return retval;
	}
	
	public void removeValues(String key) {
		if (key == null) {
			// Replaces the map instead of clearing it, so lists already returned are unaffected.
			this.values = Collections.synchronizedMap(new LinkedHashMap());
			this.state = FillState.Empty;
		} else {
			key = MetadataCache.normalizeName(key);
			// Works on a copy and swaps it in; after removing one key the container is only
			// Partial.
			Map tempMap = MetadataCache.synchronizedCopy(values);
			tempMap.remove(key);
			this.values = tempMap;
			this.state = FillState.Partial;
		}
	}
	
}
