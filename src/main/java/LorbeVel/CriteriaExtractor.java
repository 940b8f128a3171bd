package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Collects column values from a parsed statement into a Hashtable keyed by column name, drawn from
 * written columns and from WHERE-style comparisons.
 */
public class CriteriaExtractor
{
    private Connection2 settings;
    private ExprParser statement;
    private int mappedCounter;
    private Hashtable criteria = new Hashtable();
    private Hashtable<String, ColumnArrayMetadata> metadataCache;
    private boolean ignoreBlankValues = false;

    public CriteriaExtractor( Connection2 settings )
    {
        this.settings = settings;
    }

    public void setIgnoreBlankValues( boolean value )
    {
        ignoreBlankValues = value;
    }

    /**
     * Resets the counter and result on every call, so one instance can be reused but not shared
     * between calls running at the same time. Type 4 requests and empty statements yield an empty
     * table.
     */
    public Hashtable collectCriteria( QueryRef request, ParamList params ) throws Exception
    {
        statement = request.getStatement();
        mappedCounter = 1;
        criteria = new Hashtable();
        metadataCache = null;
        int mode = 0;
        if ( request.getType() == AbstractStatement.CALL || statement.isEmpty() )
        {
            return criteria;
        }
        // An unparsed statement is rejected unless the connection passes queries through to the
        // source as written, and also when ParseSql is on (the default is true).
        if ( statement.getQueryType() == QueryType.UNPARSED
                && ( !settings.isQueryPassthrough() || settings
                        .getBooleanOption( ConnectionProperty2.ParseSql, true ) ) )
            throw ErrorFactory5.create( ErrorCategory.RSB, "Invalid statement for the command type specified." );
        // Mode 0 (any other query type) skips the written-column pass and only reads conditions.
        if ( statement.getQueryType() == QueryType.UPDATE )
        {
            mode = 2;
        }
        else if ( statement.getQueryType() == QueryType.INSERT || statement.getQueryType() == QueryType.UPSERT )
        {
            mode = 1;
        }
        else if ( statement.getQueryType() == QueryType.DELETE )
        {
            mode = 3;
        }
        else if ( statement.getQueryType() == QueryType.GETDELETED )
        {
            mode = 4;
        }
        if ( statement.getRoot() != null )
            collectStatementValues( criteria, statement.getRoot(), params, mode );

        return criteria;
    }

    private void collectStatementValues( Hashtable values, Node node, ParamList params, int mode ) throws Exception
    {
        // Inserts with a source query, subquery tables and nested queries contribute nothing;
        // their values come from elsewhere.
        boolean hasValues = ( node instanceof InsertStatement ) && ( ( InsertStatement )node ).getSource() != null;
        boolean hasSubqueryTable = ( node instanceof SubqueryTable ) && ( ( SubqueryTable )node ).getQuery() != null;
        boolean hasNested = ( node instanceof NestedQuery ) && ( ( NestedQuery )node ).getQuery() != null;
        if ( hasValues || hasSubqueryTable || hasNested )
            return;
        if ( node.createItems() != null && mode != 0 )
        {
            ColumnArrayMetadata columnMetadata = null;
            for ( Column column : node.createItems() )
            {
                // For UPDATE without FlexibleSchema, metadata is loaded once per node on the first
                // column and every column is checked before its value is recorded.
                if ( mode == 2 && !settings.getBooleanOption( ConnectionProperty2.FlexibleSchema, false ) )
                {
                    if ( columnMetadata == null )
                    {
                        TableName table = node.getSchema();
                        columnMetadata = settings.getColumnMetadata( table.getPrefix(), table.getSuffix(), table
                                .getName() );
                    }
                    checkColumnUpdatable( settings, column, columnMetadata );
                }
                // Written columns use replace=true, so a repeated column collects all of its
                // values into a List.
                if ( column instanceof ColumnRef )
                    addColumnValue( values, ( ColumnRef )column, null, params, true );
            }

        }
        // Loose evaluation walks OR branches too; the strict path gives up on anything but pure
        // AND chains.
        if ( node.getParameters() != null )
            if ( settings.getBooleanProperty( "EnableLooseCriteriaEvaluation", false ) )
                collectFromCondition( values, node.getParameters(), params );
            else
                collectAndConditions( values, node.getParameters(), params );
    }

    /**
     * Takes any comparison whose left side is a column, whatever its operator, through every
     * branch of a logical condition.
     */
    private void collectFromCondition( Hashtable values, Expression2 condition, ParamList params ) throws Exception
    {
        if ( condition instanceof BooleanExpression )
            collectFromCondition( values, ( ( BooleanExpression )condition ).getExpression(), params );
        else if ( condition instanceof ComparisonPredicate )
        {
            if ( ( ( ComparisonPredicate )condition ).getLeft() instanceof ColumnRef )
                addColumnValue( values, ( ColumnRef )( ( ComparisonPredicate )condition ).getLeft(),
                        ( ( ComparisonPredicate )condition ).getRight(), params, false );
        }
        else if ( condition instanceof LogicalCondition )
        {
            collectFromCondition( values, ( ( LogicalCondition )condition ).getLeft(), params );
            collectFromCondition( values, ( ( LogicalCondition )condition ).getRight(), params );
        }
    }

    /**
     * Returns false once a non-AND operator is met; by then the table has been cleared, so the
     * caller gets no partial criteria from OR conditions.
     */
    private boolean collectAndConditions( Hashtable values, Expression2 condition, ParamList params ) throws Exception
    {
        if ( condition instanceof ComparisonPredicate )
        {
            ComparisonPredicate comparison = ( ComparisonPredicate )condition;
            if ( comparison.getOperator() == ComparisonOperator.EQUAL && comparison.getLeft() instanceof ColumnRef )
                addColumnValue( values, ( ColumnRef )( ( ComparisonPredicate )condition ).getLeft(),
                        ( ( ComparisonPredicate )condition ).getRight(), params, false );
        }
        else if ( condition instanceof LogicalCondition )
        {
            LogicalCondition logical = ( LogicalCondition )condition;
            if ( logical.getOperator() != BoolOp.And )
            {
                // This clears every value gathered so far, including values from the written
                // columns.
                values.clear();
                return false;
            }
            if ( !collectAndConditions( values, logical.getLeft(), params ) )
                return false;
            if ( !collectAndConditions( values, logical.getRight(), params ) )
                return false;
        }
        return true;
    }

    /**
     * Formats the value for one column and stores it under its key. When no condition is given,
     * the column's own expression is the value.
     */
    private void addColumnValue( Hashtable values, ColumnRef column, Expression2 condition, ParamList params,
            boolean replace ) throws Exception
    {
        String tableName = statement.getRoot().getName().toLowerCase();
        String columnName = column.getName();
        // A written value the statement computes (a function, arithmetic or CAST of literals and
        // bound parameters) is the value the connection's expression engine works out for it.
        Expression2 written = column.getExpression();
        if ( condition == null )
            condition = written instanceof FunctionExpression || written instanceof ArithmeticExpression || written instanceof CastExpression
                    ? new ColumnExpression( ExpressionUtils.evaluate( written, settings ) ) : written;
        String key = columnName;
        // With UseInternalName, the key becomes the metadata's internal column name if one is
        // defined; otherwise the plain column name is kept.
        if ( settings.isSet( ConnectionProperty2.UseInternalName ) )
        {
            ColumnArrayMetadata columnMetadata = settings.getColumnMetadata( null, null, tableName );
            String strippedName = stripHashSuffix( columnName );
            if ( columnMetadata.containsColumn( strippedName ) )
                key = columnMetadata.getColumnProperty( strippedName, "internalcolumnname" );
            if ( key == null || key.length() <= 0 )
                key = columnName;
        }
        ConverterRegistry stringConverter = settings.getStringConverter();
        ConverterRegistry valueParser = settings.getValueParser();
        ConverterRegistry numberParser = settings.getNumberParser();
        Object value = null;
        ColumnArrayMetadata columnMetadata;
        // A qualified column looks up metadata by the display name of its table; otherwise the
        // lower-cased root table name is used.
        if ( column.getTable() != null )
            columnMetadata = getMetadataCache().get(
                    column.getTable().getDisplayName().toLowerCase() );
        else
            columnMetadata = getMetadataCache().get( tableName );
        // The fallback spec is type 12 with length 2000, used when no metadata describes the
        // column.
        ColumnSpec columnSpec = new ColumnSpec( column.getName(), 12, 2000 );
        if ( columnMetadata != null && columnMetadata.containsColumn( column.getName() ) )
            columnSpec = columnMetadata.getColumn( column.getName() );
        // With ignoreBlankValues, a column whose spec has an empty info:value is skipped entirely.
        if ( ignoreBlankValues && StringUtils.isEmpty( columnSpec.lookup( "info:value" ) ) )
            return;
        // Non-literal values are either a list (CompositeTask) or a single expression. Literal
        // ones are parameters looked up by name; a positional one ('?') carries the value bound to it.
        if ( !( condition instanceof ColumnExpression && ( ( ColumnExpression )condition ).getParameterName() != null && ( ( ColumnExpression )condition ).isParameter() ) )
        {
            // A list becomes "(a,b)", with string and datetime items in single quotes. For
            // example, 'x' and 2 give "('x',2)".
            if ( condition instanceof CompositeTask )
            {
                StringBuilder builder = new StringBuilder();
                for ( Expression2 item : ( ( CompositeTask )condition ).getSteps() )
                {
                    if ( builder.length() > 0 )
                        builder.append( "," );
                    ValueType valueType = ValueType.UNKNOWN;
                    String text = "";
                    if ( item instanceof ColumnExpression && ( ( ColumnExpression )item ).isParameter() )
                    {
                        Param param = lookupValue( params, ( ( ColumnExpression )item ).getParameterName() );
                        // Parameters are used only when no value is stored yet under columnName.
                        // Note this checks columnName, not the computed key.
                        if ( param != null && param.getValue() != null && !values.containsKey( columnName ) )
                        {
                            valueType = ConfigLoader.valueTypeOf( columnSpec.getDataType() );
                            Object paramValue = param.getValue();
                            if ( paramValue instanceof String )
                            {
                                // String parameters for these data types are parsed and then
                                // reformatted, so the stored text is in the converter's format
                                // instead of the caller's.
                                if ( 3 == columnSpec.getDataType() || 8 == columnSpec.getDataType()
                                        || 6 == columnSpec.getDataType() || 93 == columnSpec.getDataType()
                                        || 91 == columnSpec.getDataType() )
                                    text = stringConverter.format( valueParser.convert( ( String )paramValue, columnSpec
                                            .getDataType(), columnSpec.getRadix() ) );
                                else
                                    text = ( String )paramValue;
                            }
                            else
                                text = stringConverter.format( paramValue );
                        }
                    }
                    else
                    {
                        Value value1 = item.getValue();
                        valueType = value1.getValueType();
                        String raw = value1.getString( "" );
                        if ( ValueType.NUMBER == valueType )
                            text = stringConverter.format( numberParser.convert( raw, columnSpec.getDataType(),
                                    columnSpec.getRadix() ) );
                        else
                            text = raw;
                    }
                    if ( valueType == ValueType.STRING || valueType == ValueType.DATETIME )
                        builder.append( "'" ).append( text ).append( "'" );
                    else
                        builder.append( text );
                }

                putValue( values, key, "(" + builder.toString() + ")", replace );
            }
            else if ( condition instanceof ColumnExpression )
            {
                // A NULL value stores nothing.
                Value value1 = condition == null ? null : condition.getValue();
                if ( value1 != null && value1.getValueType() != ValueType.NULL )
                {
                    String text;
                    if ( 3 == columnSpec.getDataType() || 8 == columnSpec.getDataType()
                            || 6 == columnSpec.getDataType() )
                    {
                        if ( value1.getValueType() == ValueType.NUMBER )
                            text = stringConverter.format( numberParser.convert( value1.getString( null ), columnSpec
                                    .getDataType(), columnSpec.getRadix() ) );
                        else
                            text = stringConverter.format( valueParser.convert( value1.getString( null ), columnSpec
                                    .getDataType(), columnSpec.getRadix() ) );
                    }
                    else if ( 93 == columnSpec.getDataType() || 91 == columnSpec.getDataType() )
                    {
                        String raw = value1.getString( null );
                        Object converted;
                        try
                        {
                            converted = valueParser.convert( raw, columnSpec.getDataType(), columnSpec.getRadix() );
                        }
                        catch ( IllegalArgumentException ex )
                        {
                            // If a date/time literal fails to parse, the raw text is kept only
                            // when SupportsDateLiterals is on; otherwise the parse error is
                            // rethrown.
                            if ( settings.getBooleanOption( ConnectionProperty2.SupportsDateLiterals, false ) )
                                converted = raw;
                            else
                                throw ex;
                        }
                        text = stringConverter.format( converted );
                    }
                    else
                        text = value1.getString( null );
                    if ( text != null )
                        putValue( values, key, text, replace );
                }
            }
        }
        else
        {
            Param param = lookupValue( params, ( ( ColumnExpression )condition ).getParameterName() );
            if ( param != null && param.getValue() != null && !values.containsKey( columnName ) )
            {
                Object paramValue = param.getValue();
                String text;
                if ( paramValue instanceof String )
                    if ( 3 == columnSpec.getDataType() || 8 == columnSpec.getDataType()
                            || 6 == columnSpec.getDataType() || 93 == columnSpec.getDataType()
                            || 91 == columnSpec.getDataType() )
                        text = stringConverter.format( valueParser.convert( ( String )paramValue, columnSpec
                                .getDataType(), columnSpec.getRadix() ) );
                    else
                        text = ( String )paramValue;
                else
                    text = stringConverter.format( param.getValue() );
                if ( text != null )
                    putValue( values, key, text, replace );
            }
        }
    }

    /**
     * Loaded lazily on first use. A load failure is swallowed and leaves an empty cache, so
     * lookups fall back to the default spec.
     */
    private Hashtable<String, ColumnArrayMetadata> getMetadataCache()
    {
        if ( metadataCache == null )
        {
            metadataCache = new Hashtable<String, ColumnArrayMetadata>();
            if ( statement.getRoot() != null )
                try
                {
                    metadataCache = settings.getColumnMetadata( statement.getRoot() );
                }
                catch ( Exception ex )
                {
                }
        }
        return metadataCache;
    }

    /**
     * Throws when the column is absent from the metadata, or is read-only unless
     * allowreadonlycolumnsinupdate is set.
     */
    private static void checkColumnUpdatable( Connection2 settings, Column column, ColumnArrayMetadata columnMetadata )
            throws Exception
    {
        if ( !columnMetadata.containsColumn( column.getName() ) )
            throw ErrorFactory5.create( ErrorCategory.RSB, "The column [{0}] does not exist",
                    new Object[] { column.getName() } );
        if ( !settings.getBooleanProperty( "allowreadonlycolumnsinupdate", false )
                && columnMetadata.isReadOnly( column.getName() ) )
            throw ErrorFactory5.create( ErrorCategory.RSB, "Column [{0}] could not be updated. This column is read-only.",
                    new Object[] { column.getName() } );
    }

    private static Param lookupValue( ParamList params, final String name )
    {
        return ConfigLoader.findParam( params, name );
    }

    /**
     * Cuts the name at the first '#'. If nothing comes before it, every '#' is replaced with '_'
     * instead. For example, "a#1" gives "a" and "#x" gives "_x".
     */
    private static String stripHashSuffix( String name )
    {
        if ( name.contains( "#" ) )
        {
            String stripped = name.substring( 0, name.indexOf( '#' ) );
            if ( StringUtils.isEmpty( stripped ) )
                stripped = StringUtils.replace( name, "#", "_" );
            return stripped;
        }
        return name;
    }

    /**
     * With UseMappedInput, each value gets a fresh key "mappednameN" and the real name is stored
     * under "map:mappednameN", so the replace merge never matches.
     */
    private void putValue( Hashtable values, String name, String value, boolean replace )
    {
        String key = settings.isSet( ConnectionProperty2.FlexibleSchema ) ? name : stripHashSuffix( name );
        if ( settings.isSet( ConnectionProperty2.UseMappedInput ) )
        {
            values.put( "map:mappedname" + mappedCounter, key );
            key = "mappedname" + mappedCounter++;
        }
        // When replace is set, a repeated key is promoted from a String to a List holding both
        // values. Otherwise the later value overwrites the earlier one.
        if ( values.containsKey( key ) && replace )
        {
            Object existing = values.get( key );
            if ( existing instanceof List )
                ( ( List )existing ).add( value );
            else
            {
                String first = ( String )existing;
                values.remove( key );
                List list = new ArrayList();
                list.add( first );
                list.add( value );
                values.put( key, list );
            }
        }
        else
            values.put( key, value );
    }
}
