package LorbeVel;

import java.util.Vector;

/**
 * Holds a labelled set of ElementTable items; weight starts at -1.0.
 */
public class ResultBatch
{
  public String label = "";
  public Vector<ElementTable> items = new Vector<ElementTable>();
  public double weight = -1.0;
}
