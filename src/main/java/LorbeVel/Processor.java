package LorbeVel;

/**
 * Strategy that fills an OAuthState from PKCE parameters; failures are reported as
 * ConnectorException.
 */
public interface Processor
{
    /**
     * Processes the input into the given state.
     *
     * @param input    The parameters to process
     * @param outState The state to fill
     * @throws ConnectorException If anything fails
     */
    void process(PkceParams input, OAuthState outState) throws ConnectorException;
}
