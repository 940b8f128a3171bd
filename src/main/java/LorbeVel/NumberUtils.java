package LorbeVel;

import java.util.Random;

public class NumberUtils

{
	/**
	 * The parsed value goes into value[0], which is written only on success; any parse failure,
	 * including null input, returns false.
	 */
	public static boolean tryParseDouble(String number, double[] value) {
		boolean converted = false;

		try {
			value[0] = Double.parseDouble(number);
			converted = true;
		}
		catch (Exception e) {}

		return converted;
	}

	public static boolean tryParseInt(String number, int[] value) {
		boolean converted = false;

		try {
			value[0] = Integer.parseInt(number);
			converted = true;
		}
		catch (Exception e) {}

		return converted;
	}

	public static boolean tryParseFloat(String number, float[] value) {
		boolean converted = false;

		try {
			value[0] = Float.parseFloat(number);
			converted = true;
		}
		catch (Exception e) {}

		return converted;
	}

	public static double randomDouble() {
		// Seeded from the clock, so two calls in the same millisecond return the same value.
		return randomFromSeed(System.currentTimeMillis());
	}

	public static double randomFromSeed(long seed) {
		return new Random(seed).nextDouble();
	}

	/**
	 * A negative decimals rounds to tens, hundreds and so on: roundTo(-2, 1250) is 1300.
	 */
	public static double roundTo(int decimals, double value) {
		if (decimals == 0) {
			return round(value);
		
 }
 else if(decimals > 0) {
			double pown = Math.pow(10, decimals);
			return round(value * pown) / pown;
		}
		else { // float of neg power!
			double pown = Math.pow(10, Math.abs(decimals));
			return round(value / pown) * pown;
		}
	}

	public static double round(double value) {
		// Rounds half away from zero, so -2.5 gives -3 and 2.5 gives 3.
		int sign = (value < 0 ? -1 : 1);

		return sign * Math.floor(Math.abs(value) + 0.5);
	}

	public static double ceil(double value) {
		return Math.ceil(value);
	}

	/**
	 * Unlike round, this moves toward negative infinity: floorTo(1, -1.25) is -1.3.
	 */
	public static double floorTo(int decimals, double value) {
		if (decimals == 0) {
			return Math.floor(value);
		
 }
 else if(decimals > 0) {
			double pown = Math.pow(10, decimals);
			return Math.floor(value * pown) / pown;
		}
		else { // float of neg power!
			double pown = Math.pow(10, Math.abs(decimals));
			return Math.floor(value / pown) * pown;
		}
	}

	/**
     * Throws an error indicating numeric value could not be cast
     * into a float.
     *
	 * @param columnName Column name
     * @param value Value that could not cast
     */
	public static void throwCastToFloat(String columnName, String value) throws ODataException {
		throw ErrorFactory.create(columnName, "Unable to cast [{0}] to a float.", new Object[] {value});
	}

	/**
     * Throws an error indicating numeric value could not be cast
     * into an integer.
     *
	 * @param columnName Column name
     * @param value Value that could not cast
     */
	public static void throwCastToInt(String columnName, String value) throws ODataException {
		throw ErrorFactory.create(columnName, "Unable to cast [{0}] to an integer.", new Object[] {value});
	}

	/**
     * Throws an error indicating numeric value could not be cast
     * into a number.
     *
	 * @param columnName Column name
     * @param value Value that could not cast
     */
	public static void throwCastToNumber(String columnName, String value) throws ODataException {
		throw ErrorFactory.create(columnName, "Unable to cast [{0}] to number.", new Object[] {value});
	}

	/**
	 * Throws an error for a function argument that is not positive.
	 *
	 * @param columnName Column name
	 * @param arg Function argument.
	 */
	public static void throwNotPositive(String columnName, String arg) throws ODataException {
		throw ErrorFactory.create(columnName, "This argument requires a positive number. Provided: [{0}].", new Object[] {arg});
	}
	
	public static long toLong(double value) {
		return new Double(value).longValue();
	}
	
	public static double radToDeg(double radians) {
        return radians * (180 / Math.PI);
    }

    public static double degToRad(double degrees) {
        return degrees * (Math.PI / 180);
    }
}
