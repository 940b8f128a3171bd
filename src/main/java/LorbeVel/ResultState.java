package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current result of a connection: its expression, row list, index and the closers
 * released on reset. Index -1 means no result is loaded.
 */
public class ResultState
{
    private Connection2 connection;
    
    private Expression command;
    private Expression result;
    private ExprParser resultMeta;
    
    private ResultSet2 connectionCloser;
    private ResultSet2 resultCloser;
    
    private List<Parameters> rows;
    
    private int index;
    private String label;
    
    private boolean active;

    public ResultState( Connection2 connection )
    {
        this.connection = connection;
        this.index = -1;
    }

    public String getName()
    {
        // Name, tag and code all read from the loaded result expression and are null until load
        // has been called.
        return this.result == null ? null : this.result.getPrefix();
    }

    public String getTag()
    {
        return this.result == null ? null : this.result.getSuffix();
    }

    public String getCode()
    {
        return this.result == null ? null : this.result.getName();
    }

    public Expression getResult() 
    {
        return this.result;
    }

    public ExprParser getResultMeta() 
    {
        return this.resultMeta;
    }

    public String getLabel() 
    {
        return this.label;
    }

    public List<Parameters> getRows() 
    {
        return this.rows;
    }

    /**
     * Returns the cached rows if load supplied any; otherwise reads them, but does not store what
     * it reads.
     */
    public List<Parameters> getOrLoadRows() throws Exception
    {
        if (this.rows != null)
        {
            return this.rows;
        }
        return this.loadRows();
    }

    public List<Parameters> loadRows() throws Exception
    {
        BulkRowsManager rowsManager = this.connection.getRowsManager();
        // Returns null, not an empty list, when the LastResultInfo table does not exist.
        if (rowsManager.tableExists("LastResultInfo"))
        {
            Parameters[] oRows = rowsManager.readRows("LastResultInfo");
            List oList = new ArrayList();
            
            Parameters[] copy = oRows;
            for (Parameters row : copy)
            {
                oList.add(row);
            }
            
            return oList;
        }
        return null;
    }

    public int getIndex()
    {
        return this.index;
    }

    /**
     * Returns the cached rows only when resultCode is non-empty, equals the current code and rows
     * is non-empty; otherwise null.
     */
    public List<Parameters> logLastResults( String resultCode )
    {
        List result = this.rows;
        if (!StringUtils.isNullOrEmpty(resultCode) && result != null && result.size() > 0)
        {
            if (StringUtils.areEqual(resultCode, this.getCode()))
            {
                int logLevel = this.connection.getLogLevel();
                String logTag = this.connection.getLogFile();
                // Logging needs level 5 or higher and a log file set; the rows are returned either
                // way.
                if (logLevel >= 5 && !StringUtils.isNullOrEmpty(logTag))
                {
                    try
                    {
                        String logInfo = "";
                        
                        // Only the last row is logged, each parameter as "name : value" joined by
                        // " ; ", using value index 0.
                        Parameters params = (Parameters)result.get(result.size() - 1);
                        String[] parameterNames = params.getNames();
                        
                        for (int i = 0; i < parameterNames.length; i++)
                        {
                            if (logInfo.length() > 0)
                            {
                                logInfo += " ; ";
                            }
                            logInfo += parameterNames[i] + " : " + params.getValueAt(parameterNames[i], 0);
                        }
                        
                        this.connection.log(5, LogCategory.RESULTS, "[LastResults] {0}\r\n", new Object[] { logInfo });
                    }
                    catch (ODataException pe)
                    {
                    }
                }
                return result;
            }
        }
        return null;
    }

    public ResultSet2 getCloser() 
    {
        return this.resultCloser;
    }

    public boolean isActive() 
    {
        return this.active;
    }

    /**
     * Only sets the command side; result, rows and index are set separately by load.
     */
    public void configure( Expression command, ExprParser resultMeta, ResultSet2 connectionCloser )
    {
        this.command = command;
        this.resultMeta = resultMeta;
        this.connectionCloser = connectionCloser;
    }

    public void load( Expression result, String label, List<Parameters> rows, int index )
    {
        this.result = result;
        this.label = label;
        this.rows = rows;
        this.index = index;
        
        // Loading a result always leaves the state inactive until setActive is called.
        this.setActive(false);
    }

    public void setActive( boolean active )
    {
        this.active = active;
    }

    /**
     * Closes both closers and ignores close failures, so reset always finishes clearing the
     * fields.
     */
    public void reset()
    {
        if (this.connectionCloser != null)
        {
            try 
            { 
                this.connectionCloser.close(); 
            } 
            catch (Exception e) 
            {
            }
        }
        
        if (this.resultCloser != null)
        {
            try 
            { 
                this.resultCloser.close(); 
            } 
            catch (Exception e) 
            {
            }
        }
        
        this.command = null;
        this.resultMeta = null;
        this.connectionCloser = null;
        this.rows = null;
        this.resultCloser = null;
        this.index = -1;
        // The result expression and the active flag are not cleared here, so getName, getTag,
        // getCode and isActive keep their values after reset.
        this.label = null;
    }

}
