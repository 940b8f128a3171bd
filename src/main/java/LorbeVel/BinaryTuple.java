package LorbeVel;

public class BinaryTuple extends EdiTranslator {

  /** 传递一对传入的参数信息 **/
  public BinaryTuple(Object a, Object b) {
    super(a, b);
    setComponentType(2);
  }
  
}
