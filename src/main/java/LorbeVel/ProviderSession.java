package LorbeVel;

/**
 * A data provider's session with one client of the MySQL-protocol server: it holds the data the
 * session manager keeps of the session (the client's address).
 */
final class ProviderSession
{
    private Object sessionData;

    public void setSessionData(Object sessionData)
    {
        this.sessionData = sessionData;
    }

    public Object getSessionData()
    {
        return sessionData;
    }
}
