package LorbeVel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/**
 * A plain GET to a URL, with settings given as "Name=value" lines. DetectThreadInterrupt=true makes
 * the request stop when the calling thread is interrupted while the response is read.
 */
class HttpConnectionSettings {

	private final Hashtable<String, String> settings = new Hashtable<String, String>();

	/** Takes one "Name=value" setting; names are not case sensitive. */
	public void setProperties(String line) {
		int eq = line == null ? -1 : line.indexOf('=');
		if (eq > 0)
			settings.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
	}

	/** Sends a GET to the URL and reads the response to its end; a failure is thrown unchecked. */
	public void open(String url) {
		boolean detectInterrupt = StringUtils.toBoolean(settings.get("detectthreadinterrupt"), false);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				try {
					byte[] block = new byte[4096];
					while (in.read(block) > 0) {
						if (detectInterrupt && Thread.currentThread().isInterrupted())
							throw new RuntimeCryptoException("The request was interrupted.");
					}
				} finally {
					in.close();
				}
			}
			if (status >= 400)
				throw new RuntimeCryptoException("HTTP " + status + " from " + url);
		} catch (java.io.IOException ex) {
			throw new RuntimeCryptoException(ex);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
