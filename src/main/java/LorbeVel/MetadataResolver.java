package LorbeVel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Traces a column reference back to its base table column, caching fetched table metadata per
 * resolver instance.
 */
public class MetadataResolver
{
    private final Hashtable<String, ColumnSpec> resolvedCache;
    private final HashSet<String> visitedKeys;
    private final SettingsProvider2 provider;
    private final ProcessListener logger;
    
    public MetadataResolver(final SettingsProvider2 provider, final ProcessListener logger) {
        this.resolvedCache = new Hashtable<String, ColumnSpec>();
        this.visitedKeys = new HashSet<String>();
        this.provider = provider;
        this.logger = logger;
    }
    
    private String makeLookupKey(final String columnName, final Expression expression) {
        final StringBuilder sb = new StringBuilder(expression.getName()).append(".").append(columnName);
        final String suffix = expression.getSuffix();
        if (QueryUtils.isEmpty(suffix)) {
            return sb.toString().toLowerCase();
        }
        sb.append("@").append(suffix);
        final String prefix = expression.getPrefix();
        if (QueryUtils.isEmpty(prefix)) {
            return sb.toString().toLowerCase();
        }
        sb.append("@").append(prefix);
        return sb.toString().toLowerCase();
    }
    
    /**
     * Built like makeLookupKey, but the parts come from the fetched column while prefix and suffix
     * decide which parts appear. The argument order at the call site matters.
     */
    private String makeEntryKey(final ColumnSpec columnSpec, final String prefix, final String suffix) {
        final StringBuilder sb = new StringBuilder(columnSpec.getTable()).append(".").append(columnSpec.getColumn());
        if (QueryUtils.isEmpty(suffix)) {
            return sb.toString().toLowerCase();
        }
        sb.append("@").append(columnSpec.getSchema());
        if (QueryUtils.isEmpty(prefix)) {
            return sb.toString().toLowerCase();
        }
        sb.append("@").append(columnSpec.getCatalog());
        return sb.toString().toLowerCase();
    }
    
    /**
     * The table key always includes all three parts, even when empty, so each table is fetched at
     * most once.
     */
    private static String makeTableKey(final Expression expression) {
        return (expression.getName() + "@" + expression.getSuffix() + "@" + expression.getPrefix()).toLowerCase();
    }
    
    public ColumnSpec resolve(final Expression3 expression3) throws Exception {
        final Expression fromItem = expression3.getFromItem();
        if (fromItem == null) {
            return null;
        }
        return this.resolveFromSource(expression3.getColumnName(), fromItem);
    }
    
    /**
     * Namespaced or anonymous sources cannot be traced and return null.
     */
    private ColumnSpec resolveFromSource(final String key, final Expression expression) throws Exception {
        if (expression.hasNamespace() || expression.isAnonymous()) {
            return null;
        }
        if (expression.hasSubQuery()) {
            return this.resolveFromQuery(key, expression.getSubQuery());
        }
        if (expression.hasParent()) {
            return this.resolveFromCandidates(key, QueryResolver2.expandFromItem(expression));
        }
        return this.fetchEntry(key, expression);
    }
    
    private ColumnSpec resolveFromQuery(final String s, final AbstractLoadStatement abstractLoadStatement) throws Exception {
        if (abstractLoadStatement == null) {
            return null;
        }
        // A wildcard is remembered. An explicitly named match is handled at once: if it is a plain
        // column reference it is resolved in the subquery's sources, otherwise it is a computed
        // column and null is returned.
        boolean hasWildcard = false;
        for (final Column column : abstractLoadStatement.getColumns()) {
            if (column instanceof WildcardMatcher2) {
                hasWildcard = true;
            }
            else {
                if (!QueryUtils.equalsIgnoreCase(column.hasAlias() ? column.getAlias() : column.getName(), s)) {
                    continue;
                }
                if (column instanceof ColumnRef) {
                    return this.resolveFromCandidates(column.getName(), collectCandidates(abstractLoadStatement));
                }
                return null;
            }
        }
        if (hasWildcard) {
            return this.resolveFromCandidates(s, collectCandidates(abstractLoadStatement));
        }
        return null;
    }
    
    private static List<Expression> collectCandidates(final AbstractLoadStatement abstractLoadStatement) throws Exception {
        final ArrayList<Expression> list = new ArrayList<Expression>();
        for (final Expression expression : ColumnLoader.collectFromItems(abstractLoadStatement)) {
            list.add(expression);
        }
        return list;
    }
    
    /**
     * Returns a column only if every source that resolves it agrees on table, schema and catalog;
     * a conflict gives null. Sources that throw are skipped.
     */
    private ColumnSpec resolveFromCandidates(final String key, final List<Expression> list) {
        ColumnSpec resolved = null;
        for (final Expression expression : list) {
            try {
                final ColumnSpec candidate = this.resolveFromSource(key, expression);
                if (candidate == null) {
                    continue;
                }
                if (resolved == null) {
                    resolved = candidate;
                }
                else {
                    if (sameEntry(resolved, candidate)) {
                        continue;
                    }
                    return null;
                }
            }
            catch (Exception ex) {}
        }
        return resolved;
    }
    
    /**
     * Compares table, schema and catalog only, not the column name.
     */
    private static boolean sameEntry(final ColumnSpec columnSpec, final ColumnSpec columnSpec2) {
        return QueryUtils.equalsIgnoreCase(columnSpec.getTable(), columnSpec2.getTable()) && QueryUtils.equalsIgnoreCase(columnSpec.getSchema(), columnSpec2.getSchema()) && QueryUtils.equalsIgnoreCase(columnSpec.getCatalog(), columnSpec2.getCatalog());
    }
    
    private ColumnSpec fetchEntry(final String s, final Expression expression) throws Exception {
        final String lookupKey = this.makeLookupKey(s, expression);
        if (this.resolvedCache.containsKey(lookupKey)) {
            return this.resolvedCache.get(lookupKey);
        }
        final String tableKey = makeTableKey(expression);
        // The table was already fetched and had no entry under this key, so the request is not
        // repeated.
        if (this.visitedKeys.contains(tableKey)) {
            return null;
        }
        this.logger.onRequest(QueryLogMessage.queryingTableMetadata.append(expression.getName() + QueryLogMessage.quoteText.getText()), TraceLevel.INFO);
        final ColumnSpec[] columns = this.provider.getPrimaryConnection().getColumns(expression.getPrefix(), expression.getSuffix(), expression.getName(), null);
        // The table is marked visited before scanning, so an empty result is also never refetched.
        this.visitedKeys.add(tableKey);
        ColumnSpec matchedEntry = null;
        boolean found = false;
        boolean ambiguous = false;
        final HashSet<String> seen = new HashSet<String>();
        final HashSet<String> duplicates = new HashSet<String>();
        for (final ColumnSpec columnSpec : columns) {
            final String entryKey = this.makeEntryKey(columnSpec, expression.getPrefix(), expression.getSuffix());
            // Every column of the table is cached, which serves later lookups of other columns
            // without another fetch.
            this.resolvedCache.put(entryKey, columnSpec);
            if (!seen.add(entryKey)) {
                duplicates.add(entryKey);
            }
            if (QueryUtils.equalsIgnoreCase(entryKey, lookupKey)) {
                // Two columns with the same key make the reference ambiguous, so null is returned.
                // Ambiguous keys are not kept in the cache; other entries stay cached.
                if (found) {
                    ambiguous = true;
                }
                matchedEntry = columnSpec;
                found = true;
            }
        }
        for (final String key : duplicates) {
            this.resolvedCache.remove(key);
        }
        if (ambiguous) {
            return null;
        }
        return matchedEntry;
    }
}
