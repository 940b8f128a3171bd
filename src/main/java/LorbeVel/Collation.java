package LorbeVel;

/**
 * A collation the MySQL protocol server reports (SHOW COLLATION, information_schema): its MySQL
 * name, character set and id, whether it is the default of its character set, whether it is
 * compiled in and its sort length.
 */
final class Collation
{
    static final Collation[] ALL = new Collation[] {
        new Collation("latin1_swedish_ci", "latin1", 8, true, true, 1),
        new Collation("latin1_bin", "latin1", 47, false, true, 1),
        new Collation("ascii_general_ci", "ascii", 11, true, true, 1),
        new Collation("utf8_general_ci", "utf8", 33, true, true, 1),
        new Collation("utf8_bin", "utf8", 83, false, true, 1),
        new Collation("utf8mb4_general_ci", "utf8mb4", 45, true, true, 1),
        new Collation("utf8mb4_bin", "utf8mb4", 46, false, true, 1),
        new Collation("binary", "binary", 63, true, true, 1)
    };

    private final String name;
    private final String characterSetName;
    private final int id;
    private final boolean isDefault;
    private final boolean compiled;
    private final int sortLength;

    private Collation(String name, String characterSetName, int id, boolean isDefault, boolean compiled, int sortLength)
    {
        this.name = name;
        this.characterSetName = characterSetName;
        this.id = id;
        this.isDefault = isDefault;
        this.compiled = compiled;
        this.sortLength = sortLength;
    }

    String getName()
    {
        return name;
    }

    String getCharacterSetName()
    {
        return characterSetName;
    }

    int getId()
    {
        return id;
    }

    boolean isDefault()
    {
        return isDefault;
    }

    boolean isCompiled()
    {
        return compiled;
    }

    int getSortLength()
    {
        return sortLength;
    }
}
