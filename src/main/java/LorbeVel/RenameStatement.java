package LorbeVel;

/**
 * Marks a parsed statement that renames a database object, which the MySQL-protocol server
 * audits.
 */
interface RenameStatement
{
}
