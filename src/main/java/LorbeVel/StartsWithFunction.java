package LorbeVel;

public class StartsWithFunction extends FunctionBase {
	public StartsWithFunction(){
		super ("STARTSWITH", 4, 2, 2);
	}
	@Override
	public Object evaluate(AbstractContext context, Object[] source) throws Exception
	{
		if( this.checkArgsAndNulls( source, true ) == false )
			return null;
		else
		{
			Object targetInput = source[0];
			Object prefixInput = source[1];
			String target = sharedContext.asString(targetInput, "");
			String prefix = sharedContext.asString(prefixInput, "");
			if(context.isCaseSensitive())
			{
				boolean result = target.startsWith(prefix);
				return result ? 1 : 0 ;
			}
			else
			{
				boolean lowerMatch = target.toLowerCase().startsWith(prefix.toLowerCase());
				boolean upperMatch = target.toUpperCase().startsWith(prefix.toUpperCase());


				return (lowerMatch || upperMatch) ? 1 : 0;
			}
		}
	}

}
