package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

public class CsrfTokenFetcher extends ODataPayloadBuilder implements Authenticator
{
	@Override
	public String getAuthUrl()
	{
		return "";
	}

	@Override
	public void configure(ConfigSession session) throws ODataException
	{
		String header = "";
		String val = "";
		String cookie = "";
		String apiName = null;
		String url = session.getProperty("url");
		// The header name defaults to X-CSRF-Token when tokenheader is empty.
		String tokenHeader = TextUtils.isEmpty(session.getProperty("tokenheader")) ? "X-CSRF-Token" : session.getProperty("tokenheader");
		((FeedItemWrapper)session.getConfig()).setWritable(true);
		Connection2 conn = (Connection2)session.getObject("connection");
		initialize(session);
		if (TextUtils.isEmpty(url))
			url = conn.getProperty("url");
		
		// Clears the first configured X-CSRF-Token header so that no earlier token is sent with
		// the fetch. It matches this literal name, not tokenHeader.
		for (int i = 0; i< properties.count("header:name"); i++)
		{
			if (properties.get("header:name", i).equals("X-CSRF-Token"))
			{
				properties.setValueAt("header:name", null, i);
				properties.setValueAt("header:value", null, i);
				break;
			}
		}
		
		String newUrl = appendQuery(url, conn.getProperty("customurlparams"));
		HttpRequest request = new HttpRequest(properties, conn.getLogger());
		request.setUrl(newUrl);
		// "Fetch" asks the server to issue a token.
		request.setHeader(tokenHeader, "Fetch");
		request.getRequestHeaders().remove("JSESSIONID");
		HttpRequestExecutor exec = new HttpRequestExecutor(request);
		exec.doGet();
		Hashtable result = exec.getResponseHeaders();
		Hashtable cookies = exec.getCookies();
		Enumeration headers = result.keys();
		while (headers.hasMoreElements())
		{
			Object obj = headers.nextElement();
			apiName = (String)obj;
			// The match is a case-insensitive prefix match, and the first match wins; Hashtable
			// key order is not defined.
			if (apiName.toLowerCase().startsWith(tokenHeader.toLowerCase()))
			{
				header = tokenHeader + ": " + result.get(obj).toString();
				val = result.get(obj).toString();
				break;
			}
		}

		headers = cookies.keys();
		while (headers.hasMoreElements())
		{
			Object obj = headers.nextElement();
			apiName = (String)obj;
			String cook = cookies.get(obj).toString();
			// Cookie attributes after the first ";" are dropped, so "abc; Path=/" becomes "abc".
			// Cookies are joined as "a=1; b=2".
			int i = cook.indexOf(";");
			if (i > -1)
				cook = cook.substring(0, i);

			if (!TextUtils.isEmpty(cookie))
				cookie += "; ";
			cookie += apiName + "=" + cook;
		}

		ConfigLoader.applyCookies(cookie, properties);
		// Either a token or a cookie is enough for success.
		if (TextUtils.isEmpty(header) && TextUtils.isEmpty(cookie))
			session.setProperty("success", "False");
		else
		{
			session.setProperty("success", "True");
			session.setProperty("csrftoken", header);
			session.setProperty("cookie", cookie);
			conn.setProperty("_sapcsrftoken", val);
			conn.setProperty("_sapcookie", cookie);
		}
		session.save();
	}

	private String appendQuery(String url, String customparams) throws ODataException
	{
		if (TextUtils.isEmpty(customparams))
			return url;
		
		UrlBuilder builder;
		// 63 is '?'. An existing query is kept, and the custom parameters are added after it.
		int idx = url.indexOf(63);
		if (idx > -1)
		{
			String[] parts = TextUtils.split(url, "?");
			builder = new UrlBuilder(parts[0]);
			builder.addQuery(parts[1]);
		}
		else
			builder = new UrlBuilder(url);
		
		builder.addQuery(customparams);
		return builder.build(false);
	}
}
