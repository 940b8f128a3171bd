package LorbeVel;

public interface ContextFactory
{
    Result create(CacheResultSet source, TableName type, Context2 query) throws Exception;
}
