package LorbeVel;

public class TypedPair2 extends XmlWriter {

  public TypedPair2(Object param1, Object param2) {
    super(param1, param2);
    // Sets mode 3 on the underlying writer.
    this.setMode(3);
  }

}
