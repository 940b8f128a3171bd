package LorbeVel;

/**
 * Resolves Java classes and named values for scripts and type declarations, and the sizes of
 * SQL types.
 */
public interface TypeResolver {
	Class resolveClass(String className) throws ODataException;

	Object resolveValue(String name) throws ODataException;

	/** Display size, precision and scale of a type; see SqlTypes.getDefaults. */
	static int[] resolve(Object typeInfo, int type, String length, String precision, String scale, boolean exact) {
		return SqlTypes.getDefaults(typeInfo, type, length, precision, scale, exact);
	}
}
