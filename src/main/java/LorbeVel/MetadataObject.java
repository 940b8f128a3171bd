package LorbeVel;

/**
 * Common type of the metadata items a metadata source returns (catalogs, schemas, tables, columns,
 * indexes, procedures, functions and their parameters), so lists of any kind can be handled alike.
 */
interface MetadataObject
{
}
