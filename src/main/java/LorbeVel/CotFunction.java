package LorbeVel;

/**
 * Cotangent of an angle in radians, computed as cos/sin.
 */
public class CotFunction extends FunctionBase implements Formatter {

  @Override
  public String evaluate(String[] params) throws ODataException {
    if (params.length < 1) {
      throw FunctionErrors.create("COT", "You must set one parameter.");
    }

    double[] angle = new double[1];
    if (!NumberUtils.tryParseDouble(params[0], angle)) NumberUtils.throwCastToNumber("COT", params[0]);


    // At a zero angle sin is 0, so the result is "Infinity" rather than an error.
    return "" + Math.cos(angle[0]) / Math.sin(angle[0]);
  }
}
