package LorbeVel;

/**
 * All three flags start true.
 */
class ConfigFlags
{
    public boolean lenient;
    public boolean trimmed;
    public boolean cached;
    
    public ConfigFlags() {
        this.lenient = true;
        this.trimmed = true;
        this.cached = true;
    }
}
