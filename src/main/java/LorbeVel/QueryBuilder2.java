package LorbeVel;

/**
 * Finds the types a script names: a finder for the types of an archive (a jar, resolved against
 * the finder's base path), and the methods of a named type for a kind of target.
 */
interface QueryBuilder2 {
	/** The finder of the types in the archive. */
	QueryBuilder2 from(String archivePath) throws ODataException;

	/** The methods of the type for the target kind, or null when the type cannot be resolved here. */
	MethodLookup limit(String type, int target) throws ODataException;
}
