package LorbeVel;

public class DateFunction2 extends FunctionBase implements Formatter {

  @Override
  public String evaluate(String[] arguments) throws ODataException {
    // Accepts one to three arguments, but fewer than three makes the month or day parse fail with
    // an index error.
    if(arguments.length < 1 || arguments.length > 3) {
      //the Date format requires three arguments to set the date
      throw FunctionErrors.create(StringUtils.nameOf(this), "You must set three parameters.", new Object[0]);

    }

    int year = 0;
    int month = 1;
    int day = 1;

    //set the year property
    try {
      // Any parse failure, including a missing argument, is reported as an invalid value.
      year = Integer.parseInt(arguments[0]);
    } catch (Exception e) {
      throw FunctionErrors.create(StringUtils.nameOf(this), "Year is not a valid value.", new Object[0]);

    }

    //set the month property
    try {
      month = Integer.parseInt(arguments[1]);
    } catch (Exception e) {
      throw FunctionErrors.create(StringUtils.nameOf(this), "Month is not a valid value.", new Object[0]);

    }

    //set the day property
    try {
      day = Integer.parseInt(arguments[2]);
    } catch (Exception e) {
      throw FunctionErrors.create(StringUtils.nameOf(this), "Day is not a valid value.", new Object[0]);

    }

    // The parsed values are passed on without a range check here.
    DateTimeValue date = new DateTimeValue(year, month, day);
    return date.toDateString();
  }

}
