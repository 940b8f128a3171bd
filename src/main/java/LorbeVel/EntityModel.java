package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Container representing a schemas placement in a model.
 */
public class EntityModel {
    public String containerName;
    public Hashtable<String, EntityDefinition> entityTypes = new Hashtable<String, EntityDefinition>();
    public Hashtable<String, SortableItem> entitySetsByType = new Hashtable<String, SortableItem>();
    public Hashtable<String, ComplexType> complexTypes = new Hashtable<String, ComplexType>();
    public Vector<FunctionImport> functions = new Vector<FunctionImport>();
    public Hashtable<String, ElementHolder> associations = new Hashtable<String, ElementHolder>();
    public Vector<SortableItem> entitySets = new Vector<SortableItem>();
    public Vector<TargetQualifier> annotationTargets;
    public String namespace = "";
    public String alias = "";
    public boolean hasAlias = false;
    /**
     * Declared items keyed by name. A later register call with the same name replaces the earlier
     * entry.
     */
    private Hashtable<String, FunctionImport> pending = new Hashtable<String, FunctionImport>();

    /**
     * Adds an Item to the list of items that have been declared
     *
     * @param pi the Item that this Schema creates
     */
    public void register(FunctionImport pi) {
        pending.put(pi.name, pi);
    }

    /**
     * For each declared Item without sub-items, removes uses of the same name
     * that are already marked declared when the name has more than one use,
     * and marks the other uses declared unless their create flag is set.
     */
    public void pruneUnused() {

        // With nothing declared, the children are left untouched.
        if (pending.size() == 0) {
            return;
        }

        /* group children by name */
        Hashtable<String, List<FunctionImport>> childrenMap = ODataFormatter.groupByName(functions);
        Enumeration<String> keys = pending.keys();
        /* for each Item declared in this structure */
        while (keys.hasMoreElements()) {
            String fullName = keys.nextElement();
            FunctionImport pi = pending.get(fullName);
            // Items that have sub-items are skipped here.
            if (pi.parameters.size() > 0) {
                continue;
            }
            if (!childrenMap.containsKey(fullName)) {
                continue;
            }
            List<FunctionImport> uses = childrenMap.get(fullName);
            Iterator<FunctionImport> it = uses.iterator();
            int remaining = uses.size();
            while (it.hasNext()) {
                FunctionImport use = it.next();
                // remaining counts the uses of this name still present in children, so at least
                // one use of the name is kept.
                if (use.isImport && remaining != 1) {
                    functions.remove(use);
                    remaining--;
                } else if (!use.isBound) {
                    use.isImport = true;
                }
            }
        }
    }
}
