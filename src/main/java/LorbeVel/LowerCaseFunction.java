package LorbeVel;

public class LowerCaseFunction extends FunctionBase implements Formatter {
  public LowerCaseFunction() {
  }


  @Override
  public String evaluate(String[] attrValues) throws ConnectorException {
    // Exactly one argument is required; a null value passes through as null.
    if(attrValues.length != 1) {
      throw FunctionErrors.create("lower"
          , "You must set one parameter."
          , new Object[0]);
    }
    else if(attrValues[0] == null) {
      return null;
    }
    else {
      return attrValues[0].toLowerCase();
    }
  }
}
