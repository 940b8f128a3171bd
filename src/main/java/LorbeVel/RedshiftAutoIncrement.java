package LorbeVel;

public class RedshiftAutoIncrement extends PostgreSqlDialect {

	/**
	 * A column with no collation gets its normal type; with a collation, only integer and bigint
	 * map to IDENTITY(1,1), and any other type throws.
	 */
	@Override
	public String printLimit(ColumnDefinition column) throws Exception {
		StringBuilder builder=new StringBuilder();
		builder.append(quoter.quote(concatParts(column.name,"\"","\"")));
		if(StringUtils.isEmpty(column.collation))
		{
			String str=SqlSyntax.formatType(column.sqlType, column.label, column.defaultValue);
			builder.append(" ").append(str);
		}else{
			if(StringUtils.equalsIgnoreCase(column.sqlType, "integer"))
			  builder.append(" INTEGER IDENTITY(1,1)");
			else if(StringUtils.equalsIgnoreCase(column.sqlType, "bigint"))
				builder.append(" BIGINT IDENTITY(1,1)");
			else
				throw new ODataException("RedshiftDialect","The datatype "+'"'+column.sqlType+'"'+" does not support auto increment.");
		}
		// The comment field is emitted as the DEFAULT clause.
		if(!StringUtils.isEmpty(column.comment))builder.append(" DEFAULT ").append(column.comment);
		return builder.toString();
	}

}
