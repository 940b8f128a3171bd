package LorbeVel;

/**
 * The events of a namespace engine (NamespaceWrapper): the Listener events, with the check of a
 * server's certificate (onVerify; setting cancel[0] refuses it) and the engine's log lines.
 */
public interface NamespaceListener extends Listener {

	void onVerify(byte[] data, String type, String title, String extra, boolean[] cancel);

	void onLog(String value);
}
