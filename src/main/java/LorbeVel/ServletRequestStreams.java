package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body stream of a javax.servlet HttpServletRequest. The javax servlet API need not be on the
 * classpath, so the request's getInputStream is called by reflection.
 */
class ServletRequestStreams {

	public static InputStream getRequestStream(Object reqObj) throws IOException {
		try {
			return (InputStream) reqObj.getClass().getMethod("getInputStream").invoke(reqObj);
		} catch (java.lang.reflect.InvocationTargetException ex) {
			Throwable cause = ex.getTargetException();
			if (cause instanceof IOException)
				throw (IOException) cause;
			throw new IOException(cause);
		} catch (ReflectiveOperationException ex) {
			throw new IOException(ex);
		}
	}
}
