package LorbeVel;

// 双字段连接符
public class ParamPair extends EdiTranslator {

    /**
     * Component type 1 is set for every pair.
     */
    public ParamPair(Object left, Object right) {
        super(left, right);
        setComponentType(1);
    }
}
