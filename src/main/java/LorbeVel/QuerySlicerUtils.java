package LorbeVel;

public class QuerySlicerUtils {
    public static boolean matches(EntityMetadata metadata, Expression expression) {
        // Prefix, suffix and name must all match, ignoring case; a null metadata value never
        // matches.
        return metadata != null && StringUtils.equalsIgnoreCase(expression.getPrefix(), metadata.getPrefix()) && StringUtils.equalsIgnoreCase(expression.getSuffix(), metadata.getSuffix()) && StringUtils.equalsIgnoreCase(expression.getName(), metadata.getName());
    }

    public static EntityMetadata resolveSlicer(EntityMetadata metadata, Expression expression, SchemaAccess schemaAccess) {
        if (matches(metadata, expression)) {
            return metadata;
        }
        try {
            // Any load failure gives null rather than an exception.
            return ConfigLoader.loadTableMetadata(schemaAccess, expression.getPrefix(), expression.getSuffix(), expression.getName(), true, false);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Returns Ultimate rank 1 only when str appears in the comma-separated queryslicercolumn
     * attribute, ignoring case; otherwise None rank -1.
     */
    public static Object getSlicerValue(EntityMetadata metadata, String str) {
        if (metadata == null) {
            return new SlicerRank(SlicerRank.Level.None, -1);
        }
        String columns = metadata.getAttribute("other:queryslicercolumn");
        if (StringUtils.isEmpty(columns) || !StringUtils.containsItem(StringUtils.splitToList(columns, ","), str, true)) {
            return new SlicerRank(SlicerRank.Level.None, -1);
        }
        return new SlicerRank(SlicerRank.Level.Ultimate, 1);
    }
}
