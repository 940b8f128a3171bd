package LorbeVel;

import java.net.URL;

/**
 * Child-first loader: classes in its own URLs shadow those of the parent.
 */
final class ChildFirstClassLoader extends CachedUrlClassLoader {

  ChildFirstClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  // Looks in this loader's own URLs before delegating to the parent
  @Override
  public final Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      int i = name.lastIndexOf('.');
      if (i != -1) {
        sm.checkPackageAccess(name.substring(0, i));
      }
    }
    // Per-name lock keeps two threads from defining the same class twice.
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException ignore) {
        }
        // Parent is asked only after its own URLs fail.
        if (c == null)
          c = super.loadClass(name, resolve);
      }
      return c;
    }
  }

}
