package LorbeVel;

/**
 * An operation the target database does not support.
 */
public class UnsupportedFeatureException extends ConnectorException
{
    public UnsupportedFeatureException(String message)
    {
        super("RealDBException", message);
    }
}
