package LorbeVel;

/**
 * Base of the PGP components that raise events: a configurable component for a caller, whose
 * settings go to processSetting, and which reports passphrase requests and errors.
 */
abstract class AbstractEventHandler extends ConfigurableProcessor {
    protected final Object provider;

    AbstractEventHandler(Object provider) {
        super(provider);
        this.provider = provider;
    }

    @Override
    protected Object getContext() {
        return this.provider != null ? this.provider : this;
    }

    @Override
    protected String configure(ParameterToken token) throws SshException {
        return processSetting(token);
    }

    /** Handles one setting; the ones not handled go to the base. */
    protected String processSetting(ParameterToken token) throws SshException {
        return super.configure(token);
    }

    /** A passphrase is needed: the handler may put one in userIds[0]. */
    public abstract void handleEvent(String title, String keyId, String fingerprint, String[] userIds);

    public abstract void onError(int error, String description);
}
