package LorbeVel;

public interface ContextFactory
{
    IntArrayBuilder create(ResultSet2 source, TableName type, Context2 query) throws Exception;
}
