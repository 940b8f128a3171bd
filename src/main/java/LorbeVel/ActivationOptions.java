package LorbeVel;

/**
 * Names of the command-line options that supply the activation data, so the activator only asks for
 * what is missing.
 */
class ActivationOptions {
	/** Name of the licensee. */
	static final String PROP_NAME = "name";

	/** Email address of the licensee. */
	static final String PROP_EMAIL = "email";

	/** Product key to activate. */
	static final String PROP_KEY = "key";

	/** Asks for a trial licence without entering a product key. */
	static final String PROP_KEY_MANUAL1 = "trial";
}
