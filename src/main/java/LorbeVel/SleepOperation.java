package LorbeVel;

/**
 * The script operation utiladoopsSleep: waits the number of milliseconds given as its
 * "milliseconds" input (none or 0 does not wait).
 */
public class SleepOperation implements Authenticator {

    @Override
    public void configure(ConfigSession session) throws ConnectorException {
        int millis = StringUtils.toInt(session.getConfig().get("milliseconds"), 0);
        if (millis <= 0)
            return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectorException("utiladoopsSleep", "The wait was interrupted.", e);
        }
    }

    @Override
    public String getAuthUrl() {
        return "";
    }
}
