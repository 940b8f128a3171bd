package LorbeVel;

/**
 * An indexed list of statement parameters, as a metadata query returns them.
 */
abstract class ParameterCollection {
	abstract int size();

	abstract Parameter get(int index) throws DriverException;
}
