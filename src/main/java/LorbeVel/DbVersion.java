package LorbeVel;

/**
 * The major and minor version of a database server.
 */
public class DbVersion
{
    public final int majorVersion;
    public final int minorVersion;

    public DbVersion(int majorVersion, int minorVersion)
    {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    @Override
    public String toString()
    {
        return this.majorVersion + "." + this.minorVersion;
    }
}
