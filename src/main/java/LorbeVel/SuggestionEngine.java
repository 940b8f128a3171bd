package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Collects flat {@code ["key","value",...]} pairs from {@link Parameters},
 * optionally together with a table of overrides.
 * <p>
 * When {@link Options#isFlagA()} is true, the values of the key names from
 * {@link Options#names()} are collected into a separate "keys" list that is
 * interned in a cache, and the remaining pairs form the "args" list; both are
 * returned in a {@link ParameterSet2}. Otherwise only the pairs are returned.
 * <p>
 * Override values take precedence over values from {@code parameters}.
 * <p>
 * Not synchronized; the cache has no eviction.
 */
class SuggestionEngine {

    // Wiring
    private final Options config;
    /**
     * Filled from the constructor's filter names, or left empty when those give a null set; the
     * args scans skip any key whose normalized form is in here.
     */
    private final HashSet<String> ignoredKeySet;   // may be empty

    // Interns keys-lists: each distinct keys-list maps to its first instance.
    private final HashMap<List<String>, List<String>> resultCache = new HashMap<>();

    // Last observed result size; used as a pre-sizing hint for the next
    // call. -1 = no prior call.
    private int lastResultSize = -1;

    // From Options.names() — index of the explicit keys.
    private final HashSet<String> excludedKeys;

    // --- Stats ---
    private final ExtraInfoStats   tracker;

    // --- Constructors ---

    /**
     * @param config        options to apply
     * @param filterName    names to ignore during the {@code args} scan;
     *                      may be {@code null}
     * @param interner      passed to the stats tracker; may be {@code null}
     */
    public SuggestionEngine(Options config, String[] filterName,
                InterningMetrics interner) {
        this.config = config;
        HashSet<String> filterSet = StringUtils.toSet(filterName, true);
        this.ignoredKeySet = filterSet != null ? filterSet : new HashSet<>();
        HashSet<String> excluded = StringUtils.toSet(config.names());
        this.excludedKeys = excluded;
        // Tracker only exists when building and either reporting is on or an interner is given.
        if (config.isFlagA() && (config.isFlagB() || interner != null)) {
            this.tracker = new ExtraInfoStats(config.isFlagC(), excluded, interner);
        } else {
            this.tracker = null;
        }
    }

    public SuggestionEngine(Options config, String[] filterName) {
        this(config, filterName, null);
    }

    public SuggestionEngine() {
        this(Options.DEFAULT, null);
    }

    // --- Public API ---

    /**
     * Resolve {@code parameters} using no explicit property overrides.
     */
    public ParameterSet2 resolve(Parameters parameters) throws ODataException {
        return resolve(parameters, null);
    }

    /**
     * Resolve, taking values from {@code overrides} in preference to those
     * in {@code parameters}.
     */
    public ParameterSet2 resolve(Parameters parameters,
                         Hashtable<String, String> overrides)
            throws ODataException {
        if (!config.isFlagA()) {
            // Building disabled — return the plain pairs.
            return ParameterSet2.create(null, collectPairsWithOverrides(parameters, overrides));
        }

        // Overrides are re-keyed by normalized name, so a lookup matches however the caller cased
        // or spelled the key, as long as it normalizes the same.
        Hashtable<String, String> normalized = normalizeKeys(overrides);
        ArrayList<String> explicit = config.names();

        // Step 1: harvest values for each explicit key.
        // keys stays null if nothing was found.
        List<String> keys = null;
        // The keys list holds name and value in turn, in the order of Options.names(), so two
        // calls with the same values build equal lists and hit the same cache entry.
        for (String keyName: explicit ) {
            String value = lookupValue(parameters, keyName, normalized);
            if (!StringUtils.isNullOrEmpty(value)) {
                if (keys == null) {
                    // Sized at twice the name count, which is room for a name and a value per
                    // explicit key.
                    keys = new ArrayList<>(explicit.size() * 2);
                }
                keys.add(keyName);
                keys.add(value);
            }
        }

        // Step 2: walk remaining parameters not in the exclusion sets.
        // Pre-size argsList from the last result size or an estimate.
        int keysSize = keys == null ? 0 : keys.size();
        List<String> argsList = new ArrayList<>(estimateCapacity(parameters, keysSize));
        // Names in excludedKeys are left out here, so an explicit key never shows up in both the
        // keys and the args lists.
        if (parameters.hasMap()) {
            for (String key : (Set<String>) parameters.getMap().keySet()) {
                addPairIfNew(argsList, parameters, key, ignoredKeySet, excludedKeys, normalized);
            }
        } else {
            for (String key : parameters.getNames()) {
                addPairIfNew(argsList, parameters, key, ignoredKeySet, excludedKeys, normalized);
            }
        }
        // Caller-only fallbacks (override values for keys not in parameters at all).
        if (normalized != null) {
            // This walks the caller's original overrides, not the normalized copy; addPairIfNew
            // then looks each key up again through normalized.
            Enumeration<String> e = overrides.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                // Keys that parameters already holds were handled by the scan above, so only keys
                // unknown to parameters are added here. This stops a pair from being added twice.
                if (parameters.getValue(key, 0) == null) {
                    addPairIfNew(argsList, parameters, key, ignoredKeySet, excludedKeys, normalized);
                }
            }
        }

        // Stats.
        if (tracker != null) {
            // Both the keys and args lists go to the tracker. The keys list may be null here.
            tracker.addItems(keys);
            tracker.addItems(argsList);
        }

        // An empty args list is returned as null, in the same way collectPairsWithOverrides does.
        List<String> finalArgs = argsList.isEmpty() ? null : argsList;
        List<String> argsLeaf;
        if (keys == null) {
            argsLeaf = null;
            if (tracker != null) tracker.recordNothingInterned();
        } else {
            List<String> cached = resultCache.get(keys);
            if (cached != null) {
                if (tracker != null) tracker.recordPoolHit();
                argsLeaf = cached;
            } else {
                if (tracker != null) tracker.recordItem();
                // The list is stored as both key and value, so later equal lists resolve to this
                // first instance. Callers must not change a returned keys list, or its hash no
                // longer matches its cache slot.
                resultCache.put(keys, keys);
                argsLeaf = keys;
            }
        }

        // Remember result size for pre-sizing the next call.
        if (finalArgs != null) {
            // The size is only kept when there were args, so a call with no args leaves the hint
            // from the last call in place.
            lastResultSize = finalArgs.size();
        }
        return ParameterSet2.create(argsLeaf, finalArgs);
    }

    /**
     * Resolve and return a flat {@code ["key","value",...]} list (empty → null).
     */
    public List<String> collectPairs(Parameters parameters) throws ODataException {
        return collectPairsWithOverrides(parameters, null);
    }

    /**
     * Takes values the same way as resolve but keeps no explicit-key split or cache, so every
     * non-ignored pair ends up in one list.
     */
    public List<String> collectPairsWithOverrides(Parameters parameters,
                                          Hashtable<String, String> overrides)
            throws ODataException {
        // A fixed starting capacity of 30, which holds 15 pairs before the list has to grow.
        ArrayList<String> argsList = new ArrayList<>(30);
        Hashtable<String, String> normalized = normalizeKeys(overrides);
        if (parameters.hasMap()) {
            for (String key : (Set<String>) parameters.getMap().keySet()) {
                addPair(argsList, parameters, key, ignoredKeySet, normalized);
            }
        } else {
            for (String key : parameters.getNames()) {
                addPair(argsList, parameters, key, ignoredKeySet, normalized);
            }
        }
        if (normalized != null) {
            Enumeration<String> e = overrides.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                if (parameters.getValue(key, 0) == null) {
                    addPair(argsList, parameters, key, ignoredKeySet, normalized);
                }
            }
        }
        return argsList.isEmpty() ? null : argsList;
    }

    // --- Helpers ---

    private static void addPair(List<String> out, Parameters parameters, String key,
                    HashSet<String> ignore, Hashtable<String, String> overrides)
            throws ODataException {
        if (StringUtils.isNullOrEmpty(key)) return;
        // The ignore set holds normalized names, so the key is normalized before the check.
        if (ignore.contains(StringUtils.normalizeKey(key))) return;
        String value = lookupValue(parameters, key, overrides);
        // A pair whose value is null or empty is left out completely.
        if (StringUtils.isNullOrEmpty(value)) return;
        out.add(key);
        out.add(value);
    }

    /** Returns the overrides value if present, else the value from parameters. */
    private static String lookupValue(Parameters parameters, String key,
                      Hashtable<String, String> overrides)
            throws ODataException {
        if (overrides != null) {
            // If an override is present it wins, even when it is empty. addPair then drops the
            // pair, so an empty override hides the value in parameters.
            String override = overrides.get(StringUtils.normalizeKey(key));
            if (override != null) return override;
        }
        return parameters.getValue(key, 0);
    }

    /**
     * Copy of {@code overrides} with keys normalized by
     * {@code StringUtils.normalizeKey}, or {@code null} if it is null or empty.
     */
    private static Hashtable<String, String> normalizeKeys(Hashtable<String, String> overrides) {
        // Returns null for an empty table too, so callers can skip the override pass by testing
        // for null alone.
        if (overrides == null || overrides.isEmpty()) return null;
        Hashtable<String, String> out = new Hashtable<>();
        Enumeration<String> e = overrides.keys();
        while (e.hasMoreElements()) {
            String k = e.nextElement();
            // If two original keys normalize to the same name, the one enumerated last wins.
            out.put(StringUtils.normalizeKey(k), overrides.get(k));
        }
        return out;
    }

    /**
     * Pre-size hint for the args list. Prefers the last observed result
     * size; on a cold start estimates from the parameter count minus the
     * ignore-set size and the keys count, at least 10.
     */
    private int estimateCapacity(Parameters p, int keysCount) {
        // After a call that produced args, that call's size is reused as the hint no matter how
        // many parameters the next call has.
        if (lastResultSize >= 0) {
            return lastResultSize;
        }
        int ignoreSize = ignoredKeySet.size();
        // Cold start: for example, 20 names, 3 ignored and 4 key entries give 13. That doubles to
        // 26 slots, one each for a name and a value. A negative or small result falls back to 10.
        int miss = p.getNames().length - ignoreSize - keysCount;
        return Math.max(miss * 2, 10);
    }

    // --- Lifecycle ---

    /** Passes the cache size to the stats tracker. No-op when stats not enabled. */
    public void flush() {
        if (tracker == null) return;
        if (config.isFlagB()) {
            // The report is only printed when reporting is on, but the counts are flushed to the
            // listener whenever a tracker exists.
            tracker.printReport(resultCache.size());
        }
        tracker.flushCounts(resultCache.size());
    }

    /**
     * The same as addPair, except that names in the explicit-key set are also skipped, since
     * resolve has already put them in the keys list.
     */
    private static void addPairIfNew(List<String> out, Parameters parameters, String key,
                     HashSet<String> ignore, HashSet<String> exclude,
                     Hashtable<String, String> overrides)
            throws ODataException {
        if (StringUtils.isNullOrEmpty(key)) return;
        String lower = StringUtils.normalizeKey(key);
        if (ignore.contains(lower)) return;
        if (exclude.contains(lower)) return;
        String value = lookupValue(parameters, key, overrides);
        if (StringUtils.isNullOrEmpty(value)) return;
        out.add(key);
        out.add(value);
    }
}
