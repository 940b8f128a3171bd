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

    /**
     * The collation of that name, else the default collation of the character set of that name;
     * null when the server has neither.
     */
    static Collation forName(String name)
    {
        if (name == null)
            return null;
        for (Collation collation : ALL)
        {
            if (collation.name.equalsIgnoreCase(name))
                return collation;
        }
        for (Collation collation : ALL)
        {
            if (collation.isDefault && collation.characterSetName.equalsIgnoreCase(name))
                return collation;
        }
        return null;
    }

    /** The Java charset of the collation's character set (MySQL's latin1 is cp1252). */
    java.nio.charset.Charset getCharset()
    {
        switch (characterSetName)
        {
        case "latin1":
            return java.nio.charset.Charset.forName("windows-1252");
        case "ascii":
            return java.nio.charset.StandardCharsets.US_ASCII;
        case "binary":
            return java.nio.charset.StandardCharsets.ISO_8859_1;
        default:
            return java.nio.charset.StandardCharsets.UTF_8;
        }
    }
}
