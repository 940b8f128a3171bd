package LorbeVel;

/**
 * Checks the credentials a client of the MySQL-protocol server logged in with; a refusal is thrown.
 */
interface SessionAuthenticator
{
    void authenticate(String sessionId, String providerName, Handshake.AuthData credentials) throws Exception;
}
