package LorbeVel;

import java.util.Vector;

/**
 * Holds an attribute set together with the session states that belong to it.
 */
class AttributeBag
{
  public AttributeValueSet attributes = new AttributeValueSet();

  public Vector<SessionState> entries = new Vector<SessionState>();
}
