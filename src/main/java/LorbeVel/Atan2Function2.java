package LorbeVel;

public class Atan2Function2 extends FunctionBase implements Formatter {
		
	public Atan2Function2() { 
	}

	@Override
	public String evaluate(String[] params) throws ODataException {
        if (params.length != 2) {
            throw FunctionErrors.create("ATN2", "Two parameters are required.");
        }
        double y;
        boolean success = false;
        double[] result = new double[1];

        success = NumberUtils.tryParseDouble(params[0], result);
        if (!success) NumberUtils.throwCastToNumber("ATN2", params[0]);
        // Copy y now, since the second parse writes into the same one-element array.
        y = result[0];

        success = NumberUtils.tryParseDouble(params[1], result);
        if (!success) NumberUtils.throwCastToNumber("ATN2", params[1]);


        // The first parameter is y and the second is x; the result is in radians, from -pi to pi.
        return (Math.atan2(y, result[0]) + "");
	}
}
