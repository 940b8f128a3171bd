package LorbeVel;

/**
 * An EnumType of OData metadata. It is kept among the complex types, so a property typed by it
 * resolves through the same lookup; its values are of the underlying type (Edm.Int32 unless
 * given), and IsFlags allows several members at once.
 */
public class EdmInt32Type extends ComplexType {
  public boolean isFlags = false;
  public String underlyingType = "Edm.Int32";
}
