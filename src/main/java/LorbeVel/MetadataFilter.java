package LorbeVel;

/**
 * What a column metadata request asks for: which kinds of tables to look at, which details of each
 * column to fill in, and whether cached metadata is to be refreshed first. Every option is off
 * until the caller turns it on.
 */
public class MetadataFilter
{
    public boolean refresh;
    public boolean includeTables;
    public boolean includeViews;
    public boolean includeSystem;
    public boolean includeColumns;
    public boolean includeDetails;
    public boolean basicOnly;
    public boolean includeKeys;
    public boolean includeDefaults;
    public boolean includeCapabilities;
    public boolean showApiCallColumn;
}
