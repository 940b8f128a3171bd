package LorbeVel;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database statement adapter allows user to cancel statements. 
 */
public class CancellableStatement extends DefaultStatement
{
    private Statement statement;
    
    /**
     * Constructs the statement.
     * 
     * @param sd statement definition
     * @param conn database connection
     */
    public CancellableStatement(SchemaAccess sd, QueryRef conn)
    {
        super(sd, conn);
    }

    /**
     * Provide the system with a statement to cancel.
     * 
     * @param statement database statement
     */
    public void setStatement(Statement statement)
    {
        this.statement = statement;
    }
    
    /**
     * Cancel the execution.
     * 
     * @exception SQLException if cancel fails
     */
    public void cancel() throws SQLException
    {
        // Does nothing until a statement has been provided, or once it is closed (JDBC drivers
        // may refuse to cancel a closed statement).
        if (statement != null && !statement.isClosed())
        {
            statement.cancel();
        }
    }
}
