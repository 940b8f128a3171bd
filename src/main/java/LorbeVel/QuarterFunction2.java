package LorbeVel;

public class QuarterFunction2 extends  AbstractFunction{
	  public QuarterFunction2(){
		  super("LDQUARTER",91,1,2);
	  }
    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception {
        checkArgs(args);
        DateTimeValue date = cloneOrConvert(context,args[0],DateTimeValue.defaultValue());
        if(args.length >= 2){
        	date.addMonths(FormatUtil.toInt(args[1],0)*3);
        }
        date.addMonths(2 - (date.getMonth()-1)%3);
	    return new DateTimeValue( date.getYear(), date.getMonth(), date.getDaysInMonth());
    }
}
