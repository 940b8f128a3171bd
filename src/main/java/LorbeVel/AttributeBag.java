package LorbeVel;

import java.util.Vector;

/**
 * Holds an attribute set together with the session states that belong to it.
 */
class AttributeBag
{
  public AttributeSet attributes = new AttributeSet();

  public Vector<SessionState2> entries = new Vector<SessionState2>();
}
