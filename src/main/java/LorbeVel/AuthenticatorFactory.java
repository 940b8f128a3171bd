package LorbeVel;

/**
 * Implemented by storage providers that authenticate their requests.
 */

public interface AuthenticatorFactory {

    /**
     * Creates the handler that adds authentication to REST requests.
     *
     * @param sa A schema which contains the values required for authentication.
     * @param params The connection parameters.
     *
     * @return A RequestHandler which can add the necessary auth header values to the REST request.
     *
     */
    RequestHandler createAuthenticator(SchemaAccess sa, Parameters params) throws ODataException;
}
