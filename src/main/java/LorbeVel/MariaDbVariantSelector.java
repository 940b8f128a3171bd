package LorbeVel;

/**
 * Picks the connection test step that fits the configured connection's driver variant.
 */
public class MariaDbVariantSelector implements Authenticator {

    /**
     * Exactly one test step is added: the MariaDB step for a MariaDB variant, otherwise the
     * generic connection test.
     */
    @Override
    public void configure(ConfigSession session) throws ODataException {
        // A MariaDB variant gets its own specific test step
        if (MariaDBDataAccess.isMariaDbVariant((SchemaAccess) session.getObject("connection")))  {
            session.addItem(new MariaDbTestStep());
        }
        else {
            ConnectionTestStep connectionTestStep = new ConnectionTestStep();
            session.addItem(connectionTestStep);
        }
    }

    @Override
    public String getAuthUrl() {
        return "";
    }

}
