package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the values of the column list into bound parameters named
 * @paramN and adds a binding for each of them to the parameter list.
 * Table names in the FROM clause are normalized.
 */

public class  ParamBindingRewriter extends SqlTreeTransformer
{
	private Connection2 context;
	private ParamList bindings;
	private List<String> paramNames;

      
	/**
	 * Constructor
	 * 
	 * @param  context	connection used to look up column metadata
	 * @param  bindings	parameter list that receives the new bindings
	 */
	public ParamBindingRewriter(Connection2 context, ParamList bindings)
	{
		this.context = context;
		this.bindings = bindings;
		
		// remember the names of existing parameters
		this.paramNames = new ArrayList<String>();
		// A null list is accepted; the rewriter then starts with no reserved names.
		if(this.bindings != null)
		{
            for(int i=0; i<bindings.size(); i++)
            {
                // Existing names are reserved so that a generated @paramN never collides with a
                // binding the caller already holds.
                paramNames.add(bindings.get(i).getName());   
            }
		}
	}


	/**
	 * Rewrite a source whose table name changes when normalized
	 * 
	 * @param   _sqf	original source clause
	 * @return  Expression   updated clause
	 */
	@Override
	protected Expression rewriteFromClause(Expression _sqf) throws Exception
	{
        String table = _sqf.getName();
		if(!StringUtils.isEmpty(table))
        {
			String back = NameUtil.normalize(table);
		
			// Names that only differ in case count as unchanged, so the clause is left to the
			// standard processing.
			if(!StringUtils.equalsIgnoreCase(table, back))
			{
				// an alias equal to the table name follows the normalized name
				String alias = _sqf.getAlias();
				// An alias equal to the old table name would otherwise no longer match the renamed
				// source, so it is renamed with it.
				if(StringUtils.equalsIgnoreCase(table, alias))
				{
					alias = back;
				}
				
				// All other parts of the clause are carried over unchanged; only the name and
				// possibly the alias change.
				return Expression.builder(_sqf.getPrefix(), _sqf.getSuffix(), back)
					.setAlias(alias)
					.setNamespace(_sqf.getNamespace())
			        .setParent(_sqf.getParent())
					.setSubQuery(_sqf.getSubQuery())
					.setPredicate(_sqf.getPredicate())
					.build();
			}
        }
        
        // apply standard processing
        return super.rewriteFromClause(_sqf);
	}


    /**
     * Rewrite a column value of the column list into a parameter binding
     * 
     * @param   _sic    column expression (sql component)
     * @return  Column  updated expression
     */
    @Override
    protected Column rewriteExpression(Column _sic) throws Exception
    {
        // skip * and anything outside the column list
        ColumnArrayMetadata columnMeta = null;
        // Only plain column references in the column list are rewritten, and only when a list takes
        // the bindings; wildcards and every other clause fall through to the standard processing.
        if(this.bindings != null && this.currentClause == ClauseType.COLUMNS && _sic instanceof ColumnRef && !_sic.isWildcard()) 
        {
            Value val = _sic.getValue();
            ValueType t = val.getValueType();
            
            // A NULL value keeps its literal form and consumes no parameter name.
            if(t == ValueType.NULL)
            {
                return _sic;
            }
            
            // Probing starts at 0 on every call, so names are handed out as param0, param1 and so
            // on, skipping any already taken.
            String paramName = uniqueName("param", this.paramNames, 0);
            
            ColumnRef cr;
            if(_sic.hasAlias())
            { 
                cr = new ColumnRef(_sic.getTable(), _sic.getName(), _sic.getAlias(), new ColumnExpression("@" + paramName));
            }
            else
            {
                cr = new ColumnRef(_sic.getTable(), _sic.getName(), new ColumnExpression("@" + paramName));
            }

            // The name is reserved before the binding is built, so the next column gets the next
            // free index even within the same statement.
            paramNames.add(paramName);
            
            Param param = null;
            
            if(t == ValueType.BOOLEAN)
            {
                // Each typed getter receives a fallback value that is used when the value cannot
                // be read as that type.
                param = new Param(paramName, Types.BOOLEAN, val.getBoolean(false));                
            }
            else if(t == ValueType.NUMBER)
            {
                // All numbers are bound as DOUBLE regardless of whether they are integral.
                param = new Param(paramName, Types.DOUBLE, val.getDouble(0.0));
            }
            else if(t == ValueType.STRING)
            {
                // based on type of column setup binding and assign
                int sqlType = Types.VARCHAR;
                
                if(columnMeta == null)
                {
                	// Column metadata is fetched by the normalized target table name, matching the
                	// normalization applied to FROM clauses.
                	String inName = NameUtil.normalize(currentNode.getSchema().getName());
                	columnMeta = context.getColumnMetadata(null, null, inName);
                }
                
                String key = _sic.getName();
                // A column missing from the metadata keeps VARCHAR, so unknown columns are bound
                // as text.
                int fieldType = columnMeta.containsColumn(key) ? columnMeta.getColumnType(key) : sqlType;
                
                // handle date and timestamp columns
                if(fieldType == Types.DATE || fieldType == Types.TIMESTAMP)
                {
                    // String values for DATE or TIMESTAMP columns are bound as date-times with the
                    // column's own type; the current time is the fallback.
                    param = new Param(paramName, fieldType, val.getDateTime(DateTimeValue.now()));
                }
                else
                {                    
                    param = new Param(paramName, fieldType, val.getString(""));
                }
            }
            else
            {
                // other values are bound with their own type
                param = new Param(paramName, val.getValue());
            }
            
            // Bindings are appended in the same order the names were generated.
            bindings.add(param);
            
            return cr;
        }
        
        // apply standard processing
        return super.rewriteExpression(_sic);
    }
    
  
	/**
	 * Returns a unique parameter name by probing into the array to find a name which
	 * is not already used.
	 * 
	 * @param   _baseName    parameter name
	 * @param   _names       existing parameter names
	 * @param   _i           index (caller pass 0) 
	 * @return  String       unique name
	 */
	private static String uniqueName(String _baseName, List<String> _names, int _i)
	{
		// check if generated name exists, adjust name until unique
		while(_names.contains(_baseName + _i)) {_i++;}
		
		// For example, with param0 and param1 taken and a start of 0, this returns param2.
		return _baseName + _i;
	}
}
