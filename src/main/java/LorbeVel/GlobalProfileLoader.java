package LorbeVel;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

public class GlobalProfileLoader {
	private String configPath = null;
	public GlobalProfileLoader(String homePath) {
		HostContext centralDataSource = HostContextProvider.current();
		if (centralDataSource != null)
			configPath = centralDataSource.mapPath("~/WEB-INF/RSSBus.xml");
		else if (homePath != null)
			configPath = PathUtil.combine(homePath, "WEB-INF/RSSBus.xml");
		else
			configPath = "WEB-INF/RSSBus.xml";
	}

	/**
	 * A new table is read from the file on each call; a missing file or a parse error leaves it
	 * empty or partly filled.
	 */
	public Hashtable loadProfiles() {
		XmlReader xml = null;
		Hashtable ht = null;
		if (ht == null) {
			ht = new Hashtable();
			FileInputStream stream = null;
			try {
				if (!StringUtils.isEmpty(configPath)) {
					File f = new File(configPath);
					if (StringUtils.fileExists(f)) {
						// load the xml
						xml = new XmlReader(this, this);
						xml.setDomMode(true);
						stream = new FileInputStream(configPath);
						ByteAccumulator ba = new ByteAccumulator();
						int count;
						byte[] buffer = new byte[4096];
						while ((count = stream.read(buffer)) > 0) {
							ba.appendBytesRange(buffer, 0, count);
						}
						xml.parse(StringUtil.fromBytes(ba.toByteArray()));

						xml.setXPath("/RSSBusGlobalProfile/");
						// Element names are lower-cased as keys, so lookups ignore case and a
						// repeated name keeps the last value.
						for (int i = 1; i <= xml.current.childCount(); i++) {
							xml.setXPath("/RSSBusGlobalProfile/" + "[" + i + "]");
							String cell = xml.getElementName();
							String value = xml.getElementText();
							ht.put(cell.toLowerCase(), value);
							xml.setXPath("/RSSBusGlobalProfile/");
						}
					}
				}
			} catch (Throwable t) {
				// return whatever was loaded so far
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return ht;
	}

	/**
	 * A key that is not present gives null; a null key throws.
	 */
	public String getProfile(String key) {
		Hashtable profiles = loadProfiles();
		return (String) profiles.get(key.toLowerCase());
	}

}
