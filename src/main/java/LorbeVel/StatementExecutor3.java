package LorbeVel;

/**
 * Runs a statement with its data and value converter and returns a match result.
 */
public interface StatementExecutor3
{
   MatchSpec execute(
         StatementSpec statementSpec,
         Object statementData,
         ValueConverter converter
   ) throws ODataException;
}
