package LorbeVel;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Responsible for doing method lookups in a class.
 * 
 */
class MethodLookup {
  /** The class to use. */
  public Class targetClass;

  /** Cache for method lookups. */
  private Hashtable cache = null;

  /**
   * Locate the method for method call.
   */
  public Method findMethod(String cmd,
                           String[] params) {
    Method[] methods;

    // First check to see if we've already looked up this method call
    int size;
    String key;
    if (this.cache == null) {
      this.cache = new Hashtable();
    }

    if (this.targetClass == null) {
      return null;
    }

    // The cache key uses the name and argument count, not the types. Overloads with the same count
    // share one entry, and the first match in getMethods() order wins.
    key = cmd + ":" + params.length;

    if (this.cache.containsKey(key)) {
      return (Method) this.cache.get(key);
    }

    // getMethods() returns only public methods, inherited ones included.
    methods = this.targetClass.getMethods();

    // now find the method we're looking for.
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(cmd)) {
        Class[] types = methods[i].getParameterTypes();
        size = types.length;

        // If the first param is of type ConfigSession, then we shouldn't count it
        // as a normal parameter.
        if (types.length >= 1 && types[0].equals(ConfigSession.class)) {
          size--;
        }

        // If the param size is correct, then we'll assume it's the right method.
        if (size == params.length) {
          this.cache.put(key, methods[i]);
          return methods[i];
        }
      }
    }

    // we couldn't find it
    return null;
  }
}
