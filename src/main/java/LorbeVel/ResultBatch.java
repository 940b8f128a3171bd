package LorbeVel;

import java.util.Vector;

/**
 * Holds a labelled set of EntityModel items; weight starts at -1.0.
 */
public class ResultBatch
{
  public String label = "";
  public Vector<EntityModel> items = new Vector<EntityModel>();
  public double weight = -1.0;
}
