package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a web resource for reading (HTTP GET), like FileOpener does for files.
 */
class HttpStreamAccess
{
	/**
	 * Opens url for reading (mode "r"); append applies to writing modes only.
	 */
	InputStream open(String url, String mode, boolean append) throws IOException
	{
		if (mode == null || !mode.startsWith("r"))
			throw new IOException("The resource " + url + " can only be opened for reading.");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		int status = connection.getResponseCode();
		if (status < 200 || status >= 300)
		{
			connection.disconnect();
			throw new IOException("Unable to download '" + url + "': HTTP " + status + ".");
		}
		return connection.getInputStream();
	}
}
