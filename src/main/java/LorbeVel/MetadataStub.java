package LorbeVel;

/**
 * Marks a data source that stands in the chain for metadata only: ExecModel does not evaluate
 * metadata queries over such a delegate itself but passes them on.
 */
interface MetadataStub {
}
