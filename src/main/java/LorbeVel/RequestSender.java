package LorbeVel;

/**
 * A loaded script (a script file, or a resource resolved to one): its top script section and
 * running it in a call context. BatchCall reads script files; FileResource resolves one by name.
 */
interface RequestSender {

	/** The top script section, or null when the file holds none. */
	ScriptBlock getRequest();

	/** Runs the script in the context. */
	void send(CallContext2 context) throws ODataException;
}
