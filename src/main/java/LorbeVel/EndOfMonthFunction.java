package LorbeVel;

public class EndOfMonthFunction extends FunctionBase implements Formatter
{
    /**
     * Takes start_date and an optional month_to_add. An empty or missing month_to_add counts as 0.
     * Returns the last day of the target month as yyyy-MM-dd.
     */
    @Override
    public String evaluate(String[] parameters)
        throws ODataException
    {
        if (parameters.length < 1)
        {
            throw FunctionErrors.create(StringUtils.nameOf(this), "At least one parameter is required.");
        }

        if (parameters.length > 2)
        {
            throw FunctionErrors.create(StringUtils.nameOf(this), "You must set two parameters.");
        }

        String startDate = parameters[0];
        String monthToAdd = "";
        if (parameters.length > 1)
        {
            monthToAdd = parameters[1];
        }

        int iMonthToAdd = 0;

        DateTimeValue parsedDate;
        if (startDate != null && startDate.length() > 0)
        {
            try
            {
                parsedDate = DateTimeValue.parse(startDate);
            }
            catch (Exception e)
            {
                throw FunctionErrors.create(StringUtils.nameOf(this), "The value for start_date is not a valid date.");
            }

            try
            {
                if (monthToAdd != null && monthToAdd.length() > 0)
                    iMonthToAdd = Integer.parseInt(monthToAdd);
            }
            catch (Exception e)
            {
                throw FunctionErrors.create(StringUtils.nameOf(this), "The value for month_to_add must be an integer.");
            }

            // Adding one month beyond the target and stepping back a day gives the target month's
            // end. For example, a March start with month_to_add 1 moves to May; May 1 minus one
            // day is the last day of April.
            parsedDate.addMonths(iMonthToAdd + 1); 
        }
        else
        {
            throw FunctionErrors.create(StringUtils.nameOf(this), "The value for start_date is not a valid date.");
        }
        
        // First day of the following month, minus one day.
        DateTimeValue newDate = new DateTimeValue(parsedDate.getYear(), parsedDate.getMonth(), 1);

        newDate.addDays(-1);

        return newDate.format("yyyy-MM-dd");
    }
}
