package LorbeVel;

public class ComplexType extends ODataElement {

    /**
     * A new instance is a non-nullable Edm.Int32 until the caller changes it.
     */
    public String typeName = "Edm.Int32";

    public boolean nullable = false;

}
