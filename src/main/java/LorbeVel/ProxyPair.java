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
        // Component type 3, set over ValuePair's 0.
        super(hostName,portNum);
        setComponentType(3);
    }
    
}
