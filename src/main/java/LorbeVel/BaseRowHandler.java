package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The base of the JSON row handlers: a JsonStreamReader that reports each token it meets
 * (handleToken, with the token stack in tokens and its depth in level) and each scalar value
 * (handleValue, with its path in currentPath) to subclasses. row holds the values of the row being
 * read and, once a row is given, that row. The row paths are the reader's root paths. With the
 * RELATIONAL or FLATTENEDDOCUMENTS data model and the key column pushed, each row gets a generated
 * key (counted by row path, kept across pages by the saved indexes) and, relational, the key of
 * its row in the parent table.
 */
public class BaseRowHandler extends JsonStreamReader
{
    /** The values of a row by column: indexes of the columns, and their values in that order. */
    protected static class RowValues
    {
        private Hashtable<String, Integer> indexes = new Hashtable<String, Integer>();
        private Vector<Object> values = new Vector<Object>();

        public void addColumn(String name)
        {
            if (!this.indexes.containsKey(name))
            {
                this.indexes.put(name, this.values.size());
                this.values.add(null);
            }
        }

        public void put(String name, String value)
        {
            addColumn(name);
            this.values.set(this.indexes.get(name), value);
        }

        /** The value is kept as read; its declared type is applied where the row is read. */
        public void putTyped(String name, String type, String value)
        {
            put(name, value);
        }

        /** Starts a new row: the columns stay, their values are cleared. */
        public void newRow()
        {
            for (int i = 0; i < this.values.size(); i++)
                this.values.set(i, null);
        }

        public boolean isEmpty()
        {
            for (Object value : this.values)
            {
                if (value != null)
                    return false;
            }
            return true;
        }

        public Hashtable<String, Integer> getColumnIndexes()
        {
            return this.indexes;
        }

        public Vector<?> getValues()
        {
            return this.values;
        }

        /** Takes the row given: its field indexes and its value vector. */
        void setRow(HashMap fields, Vector rowValues)
        {
            this.indexes = new Hashtable<String, Integer>(fields);
            this.values = new Vector<Object>(rowValues);
        }
    }

    protected final ArrayList<String> tokens = new ArrayList<String>();
    protected int level = 0;
    protected int rowLevel = 1;
    protected ArrayList<String> rowPaths = this.rootPaths;
    protected RowValues row = new RowValues();
    protected int rowCount = 0;
    protected boolean collectAll = false;
    protected boolean useColumnTypes = false;
    protected Hashtable<String, String> columnTypes = new Hashtable<String, String>();

    private ParameterValidator target = null;
    private int dataModel = 0;
    private boolean pushKeyColumn = true;
    private String keyColumnName = "_id";
    private String keyColumnDelimiter = ":";
    private String parentTableName = "";
    private String parentPath = "";
    private Hashtable savedIndexes = new Hashtable();
    private boolean skipNulls = true;
    private NullHandlingMode nullHandling = null;
    private boolean sortJsonObjects = false;
    private boolean preferInnermostAggregate = false;
    private boolean errorCollection = false;

    public BaseRowHandler(ConfigSession sess) throws ODataException
    {
        super(sess);
        // Every row given passes here, so it is counted and kept in row before it goes on to the
        // listener, or is committed on the context when there is none.
        super.setListener(new ParameterValidator()
        {
            @Override
            public void onCommand(ConfigSession params) throws ConnectorException
            {
                rowCount++;
                // Indexed rows are given as a key map and a value vector (named values are not).
                if (indexedOutput)
                {
                    Parameters data = params.getSettings();
                    row.setRow(data.getMap(), data.getVector());
                }
                if (target == null)
                    params.commitRow();
                else
                    target.onCommand(params);
            }
        });
    }

    @Override
    public void setListener(ParameterValidator listener)
    {
        this.target = listener;
    }

    /** The columns asked for, by path; with none every value is collected. */
    public void setColumns(ArrayList<String> columns) throws ODataException
    {
        this.collectAll = columns.isEmpty();
        for (String column : columns)
            this.row.addColumn(normalizePath(column, this.trimText));
    }

    @Override
    public void resetParser()
    {
        super.resetParser();
        this.tokens.clear();
        this.level = 0;
    }

    @Override
    public void onStartElement(String token)
    {
        if (this.error != null)
            return;
        String name = resolveToken(token);
        this.tokens.add(name);
        this.level = this.tokens.size();
        // The path holding the token: brackets are not steps, so "{" in "[" has the array's path.
        this.currentPath = this.pathState.toString();
        handleToken(name);
    }

    @Override
    public void onEndElement(String token)
    {
        if (this.error != null)
            return;
        String name = resolveToken(token);
        if ((this.currentValue != null) && (!name.equals("}")) && (!name.equals("]")))
        {
            this.currentPath = this.pathState.toString();
            try
            {
                handleValue(this.currentValue);
            }
            catch (Exception e)
            {
                this.error = e;
                return;
            }
        }
        super.onEndElement(token);
        if (!this.tokens.isEmpty())
            this.tokens.remove(this.tokens.size() - 1);
        this.level = this.tokens.size();
    }

    /** Reads the token; an object that opens a row gets the row's generated keys. */
    public void handleToken(String name)
    {
        super.onStartElement(name);
        if ((this.error == null) && (name.equals("{")) && (this.pathBuilder.isInRecord()) && (PathTracker.samePath(this.pathBuilder.getPath(), this.pathState.toString())))
            addKeys(this.pathBuilder.getPath());
    }

    /** Keeps the value in row, under its element map name when it has one, else its path. */
    protected void handleValue(String value) throws ODataException
    {
        String name = this.currentPath;
        if ((this.pathValues != null) && (this.pathValues.containsKey(name)))
            name = (String)this.pathValues.get(name);
        if ((value != null) || (!this.skipNulls))
            this.row.put(name, value);
    }

    private void addKeys(String path)
    {
        if ((!this.pushKeyColumn) || (this.dataModel == 0))
            return;
        int index = this.savedIndexes.containsKey(path) ? ((Integer)this.savedIndexes.get(path)).intValue() + 1 : 1;
        this.savedIndexes.put(path, Integer.valueOf(index));
        String keyName = this.keyColumnName;
        if (this.dataModel == 1)
            keyName = path.substring(path.lastIndexOf('/') + 1) + this.keyColumnDelimiter + this.keyColumnName;
        this.pathBuilder.addNamedValue(path + "/" + keyName, keyName, String.valueOf(index));
        if ((this.dataModel == 2) && (!StringUtils.isNullOrEmpty(this.parentPath)) && (!path.equals(this.parentPath)) && (this.savedIndexes.containsKey(this.parentPath)))
        {
            String table = StringUtils.isNullOrEmpty(this.parentTableName) ? this.parentPath.substring(this.parentPath.lastIndexOf('/') + 1) : this.parentTableName;
            String parentKey = table + this.keyColumnDelimiter + this.keyColumnName;
            this.pathBuilder.addNamedValue(path + "/" + parentKey, parentKey, String.valueOf(this.savedIndexes.get(this.parentPath)));
        }
    }

    /** RELATIONAL, FLATTENEDDOCUMENTS, or else DOCUMENT (no generated keys). */
    public void setDataModel(String dataModel)
    {
        String name = dataModel.toUpperCase();
        if (name.equals("RELATIONAL"))
            this.dataModel = 2;
        else if (name.equals("FLATTENEDDOCUMENTS"))
            this.dataModel = 1;
        else
            this.dataModel = 0;
    }

    public void setSkipNulls(boolean skipNulls)
    {
        this.skipNulls = skipNulls;
    }

    /**
     * The null handling, object sorting, innermost aggregate and error collection settings are
     * taken with the row settings; they shape aggregate (whole object or array) columns, which
     * this reader does not give, so they leave its rows as they are.
     */
    public void setNullHandling(NullHandlingMode nullHandling)
    {
        this.nullHandling = nullHandling;
    }

    public void setSortJsonObjects(boolean sortJsonObjects)
    {
        this.sortJsonObjects = sortJsonObjects;
    }

    public void setPreferInnermostAggregate(boolean preferInnermostAggregate)
    {
        this.preferInnermostAggregate = preferInnermostAggregate;
    }

    public void setPushKeyColumn(boolean pushKeyColumn)
    {
        this.pushKeyColumn = pushKeyColumn;
    }

    /** An empty name keeps "_id". */
    public void setKeyColumnName(String keyColumnName)
    {
        if (!StringUtils.isNullOrEmpty(keyColumnName))
            this.keyColumnName = keyColumnName;
    }

    public void setKeyColumnDelimiter(String keyColumnDelimiter)
    {
        this.keyColumnDelimiter = keyColumnDelimiter;
    }

    public void setParentTableName(String parentTableName)
    {
        this.parentTableName = parentTableName;
    }

    /** The parent table's row path, normalised as the row paths are. */
    public void setParentPath(String parentPath)
    {
        if (!StringUtils.isNullOrEmpty(parentPath))
            this.parentPath = normalizePath(parentPath, this.trimText);
    }

    /** The key counts by row path, as kept from the previous page. */
    public void setSavedIndexes(Hashtable savedIndexes)
    {
        if (savedIndexes != null)
            this.savedIndexes = savedIndexes;
    }

    public Hashtable getSavedIndexes()
    {
        return this.savedIndexes;
    }

    public void setErrorCollection(boolean errorCollection)
    {
        this.errorCollection = errorCollection;
    }
}
