package LorbeVel;

import java.io.File;

/**
 * Where the schema of a table comes from.
 */
final class TypeUtils {
    private TypeUtils() {
    }

    /**
     * FROM_COLUMNS when the table's script is a file in the schema location, FROM_SCRIPTINFO when
     * the schema type has it as a built-in script, otherwise FROM_DATA.
     */
    static SourceKind getSchemaSource(String schemaLocation, SchemaType schemaType, String table) {
        String file = table + ".rsd";
        if (StringUtils.fileExists(new File(StringUtils.combinePath(schemaLocation, file)))) {
            return SourceKind.FROM_COLUMNS;
        }
        if (schemaType != null && schemaType.hasScript(file)) {
            return SourceKind.FROM_SCRIPTINFO;
        }
        return SourceKind.FROM_DATA;
    }
}
