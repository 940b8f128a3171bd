package LorbeVel;

/**
 * A pair of values.
 */
public class ProxyPair extends ValuePair
{

    /**
     * Establishes a complete value.
     *
     * @param hostName The first value.
     * @param portNum  The second value.
     */
    public ProxyPair(Object hostName, Object portNum)
    {
        // The third argument 3 is passed to ValuePair as it stands.
        super(hostName,portNum,3);
    }
    
}
