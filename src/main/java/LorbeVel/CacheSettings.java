package LorbeVel;

/**
 * Per-kind switches saying which metadata kinds are kept in the metadata cache.
 */
class CacheSettings
{
    public boolean catalogs;
    public boolean schemas;
    public boolean tables;
    public boolean views;
    public boolean columns;
    public boolean procedures;
    public boolean functions;
    public boolean procedureParameters;
    public boolean functionParameters;
    public boolean indexes;
}
