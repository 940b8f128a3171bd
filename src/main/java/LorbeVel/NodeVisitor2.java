package LorbeVel;

/**
 * One visit overload per node kind; each may throw ConnectorException.
 */
public interface NodeVisitor2
{
   void visit ( Expression expr) throws ConnectorException  ;

   void visit ( AbstractDatabaseCatalog query) throws ConnectorException  ;

   void visit ( Column column) throws ConnectorException  ;

   void visit ( Condition relation) throws ConnectorException  ;

   void visit ( VisitableEntry tableAlias) throws ConnectorException  ;
}
