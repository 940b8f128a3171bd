package LorbeVel;

/**
 * A pair of values.
 */
public class ProxyPair extends DataCodec
{

    /**
     * Establishes a complete value.
     *
     * @param hostName The first value.
     * @param portNum  The second value.
     */
    public ProxyPair(Object hostName, Object portNum)
    {
        // Component type 3.
        super(hostName,portNum);
        setComponentType(3);
    }
    
}
