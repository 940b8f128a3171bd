package LorbeVel;

/**
 * Interface applied by classes that need to evaluate commands before
 * executing them.
 */
public interface ParameterValidator {

	/**
	 * Evaluate the command and its parameters.
	 * @param params The parameter list to evaluate.
	 * @throws ConnectorException The evaluation failed.
	 */
	void onCommand(ConfigSession params) throws ConnectorException;

}
