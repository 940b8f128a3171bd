package LorbeVel;

/**
 * Marker interface for keyring settings listeners.
 */
public interface KeyringSettingsListener
    extends BaseListener
{
}
