package LorbeVel;

public class DateTimeBuilderFunction extends FunctionBase implements Formatter {
   @Override
   public String evaluate(String[] args) throws ODataException {
      // Takes exactly year, month, day, hour and minute as integers; seconds are always 0.
      if (args.length != 5) {
         throw FunctionErrors.create(StringUtils.getClassName(this), "You must set five parameters.", new Object[0]);
      } else {
         int year;
         try {
            year = Integer.parseInt(args[0]);
         } catch (Exception e) {
            throw FunctionErrors.create(StringUtils.getClassName(this), "Year is not a valid value.", new Object[0]);
         }

         int month;
         try {
            month = Integer.parseInt(args[1]);
         } catch (Exception e) {
            throw FunctionErrors.create(StringUtils.getClassName(this), "Month is not a valid value.", new Object[0]);
         }

         int day;
         try {
            day = Integer.parseInt(args[2]);
         } catch (Exception e) {
            throw FunctionErrors.create(StringUtils.getClassName(this), "Day is not a valid value.", new Object[0]);
         }

         int hour;
         try {
            hour = Integer.parseInt(args[3]);
         } catch (Exception e) {
            throw FunctionErrors.create(StringUtils.getClassName(this), "Hour is not a valid value.", new Object[0]);
         }

         int min;
         try {
            min = Integer.parseInt(args[4]);
         } catch (Exception e) {
            throw FunctionErrors.create(StringUtils.getClassName(this), "Minutes is not a valid value.", new Object[0]);
         }

         // Range checks on the parsed values are left to DateTimeValue.
         return (new DateTimeValue(year, month, day, hour, min, 0)).format("yyyy-MM-dd HH:mm:ss");
      }
   }
}
