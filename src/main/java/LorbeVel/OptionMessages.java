package LorbeVel;

/**
 * Message texts; {0} is replaced by the option name.
 */
class OptionMessages {
	static String longOptionMissing = "The long option is missing.";

	static String bothOptionsMissing = "Either the long or short option is missing.";

	static String unrecognizedOption = "Unrecognized option: {0}.";

	static String missingArgument = "Missing argument for option: {0}.";
}
