package LorbeVel;

import java.util.Collections;
import java.util.Map;

public class MapInvoker {

  private final MethodInvoker target;
  
  public MapInvoker(Object source) throws Exception {
    target = new MethodInvoker(source, 1);
    Class<?>[] paramCount = new Class<?>[1];
    paramCount[0] = Map.class;
    target.registerMethod(0, "create", paramCount);
  }
  
  /**
   * The target's "create" method receives a read-only view, so it cannot change the caller's map.
   */
  public Object invoke(Map map) throws Exception {
    Map readOnlyMap = Collections.unmodifiableMap(map);
    return target.invokeMethod(0, readOnlyMap);
  }

}
