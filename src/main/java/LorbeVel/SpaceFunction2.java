package LorbeVel;

public class SpaceFunction2 extends FunctionBase implements Formatter {
    @Override
    public String evaluate(String[] args) throws ConnectorException {
        // Exactly one argument is required; a null argument yields an empty string.
        if(args.length != 1) {
            throw FunctionErrors.create(StringUtils.nameOf(this), "You must set one parameter.", new Object[0]);
        } else if(args[0] == null) {
            return "";
        } else {
            int count = 0;

            try {
                count = Integer.parseInt(args[0]);
            } catch (Exception e) {
                // a non-numeric count yields an empty result
            }

            String spaces;
            // A zero or negative count leaves the result empty, e.g. "3" gives three spaces.
            for(spaces = ""; count > 0; --count) {
                spaces = spaces + ' ';
            }

            return spaces;
        }
    }
}
