package LorbeVel;

public class TypedPair2 extends XmlWriter {

  public TypedPair2(Object listenerObject, Object parentObject) {
    super(listenerObject, parentObject);
    // Sets mode 3 on the underlying writer.
    this.setMode(3);
  }

}
