package LorbeVel;

/**
 * The output parameters and the return value of a procedure call, read after it ran.
 */
interface OutputParameters {
	/** The parameters of the call that return a value. */
	Parameter2[] getParameters();

	/** The value of the named output parameter, converted to the given JDBC type (-99: as it is). */
	Object getValueByName(String name, int valueTypeCode) throws Exception;

	/** The return value of the call, converted to the given JDBC type (-99: as it is). */
	Object getReturnValue(int valueTypeCode) throws Exception;
}
