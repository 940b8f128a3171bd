package LorbeVel;

/**
 * One entry a directory search of a file service finds: its name, the path the service takes.
 */
class DirectoryEntry
{
    public String name;
}
