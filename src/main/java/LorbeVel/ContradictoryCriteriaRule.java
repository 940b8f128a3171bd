package LorbeVel;

import java.util.List;

/**
 * Checks join nodes for contradictory criteria; failures are collected into errors and never
 * thrown.
 */
public final class ContradictoryCriteriaRule extends AbstractJoinVisitor
{
    public ContradictoryCriteriaRule(DataSource context, List<Exception> errors)
    {
        super(NodeType.ContradictoryCriteria, context, errors);
    }


    @Override
    protected boolean isJoinCandidate(AbstractDatabaseCatalog node)
    {
        return this.isValidJoin(node);
    }


    @Override
    public void rewriteJoin(AbstractDatabaseCatalog node, ProviderContext options)
    {
        try
        {
            ContradictoryConditionHelper helper = new ContradictoryConditionHelper();
            helper.check(new Sql(node));
        }
        catch(Exception e)
        {
            // Errors are added to the shared list so the remaining nodes are still checked.
            errors.add(e);
        }
    }
}
