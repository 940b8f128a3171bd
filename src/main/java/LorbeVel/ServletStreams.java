package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class ServletStreams {
    /**
     * Interfaces are matched by name so that neither servlet API has to be on the classpath. javax
     * is checked before jakarta, and null is returned for any other type.
     */
    public static InputStream getInputStream(Object obj) throws IOException {
        if (implementsInterface(obj, "javax.servlet.http.HttpServletRequest")) {
            return ServletRequestStreams.getRequestStream(obj);
        }
        if (implementsInterface(obj, "jakarta.servlet.http.HttpServletRequest")) {
            return RequestStreams.getRequestStream(obj);
        }
        return null;
    }

    private static boolean implementsInterface(Object obj, String interfaceName) {
        for (Class cls : getAllTypes(obj)) {
            if (interfaceName.equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    private static Class[] getAllTypes(Object obj) {
        ArrayList<Class> arrayList = new ArrayList<>();
        collectTypes(obj.getClass(), arrayList);
        return arrayList.toArray(new Class[arrayList.size()]);
    }

    /**
     * Walks every superinterface and superclass recursively. Duplicates are possible but harmless
     * for the name check.
     */
    private static void collectTypes(Class cls, ArrayList<Class> arrayList) {
        Class[] interfaces = cls.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            arrayList.add(interfaces[i]);
            collectTypes(interfaces[i], arrayList);
        }
        Class superclass = cls.getSuperclass();
        if (superclass != null) {
            collectTypes(superclass, arrayList);
        }
    }
}
