package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is used to get a token + cookie pair for a federated authentication scenario
 */
public class FederatedTokenRequester
{
    /**
     * This method retrieves the cookies and the assertion expiry for a federated authentication scenario
     *
     * @param userName The user name used to authenticate with the IDP
     * @param password The password used to authenticate with the IDP.
     * @param endpoint The host of the service node.
     * @param tokenEndpoint The address of the endpoint issuing the token.
     * @param resourceURI The address the token applies to.
     */
    public static String[] requestFederatedToken(String userName,
                                                 String password,
                                                 String endpoint,
                                                 ConnectionProperties props,
                                                 String tokenEndpoint,
                                                 String resourceURI,
                                                 Logger2 logger)
        throws ODataException
    {
        HttpRequest request = new HttpRequest(props, logger);

        String serviceProviderEndpoint = StringUtils.stripScheme (endpoint);
        String stsURL = "https://" + serviceProviderEndpoint;
        request.setUrl(stsURL);

        String token = buildSoapEnvelope(request,
    		    			tokenEndpoint, resourceURI, userName, password);

        String cookies[] = requestAdfsCookies(request, stsURL, token);

        String parts[] = new String[2];
        parts[0] = cookies[0];
        parts[1] = cookies[1];

        return parts;
    }

    private static String buildSoapEnvelope(HttpRequest request,
    											String url,
    											String resourceURI,
    											String userName,
    											String password)
    	throws ODataException
    {
    	request.setContentType ("application/soap+xml" );
        DateTimeValue dtCurrent = new DateTimeValue();
        String format ="yyyy-MM-dd'T'HH:mm:sszzz";
        String strCreated = dtCurrent.format(format);
        dtCurrent.addMinutes(5);
        String strExpires = dtCurrent.format(format);

    	StringBuilder soapMessageBuilder = new StringBuilder();
		soapMessageBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	soapMessageBuilder.append("\r\n<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">");
    		soapMessageBuilder.append("\r\n  <s:Header>");
    			soapMessageBuilder.append("\r\n    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>");
    			soapMessageBuilder.append("\r\n    <a:ReplyTo>");
    				soapMessageBuilder.append("\r\n      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>");
    			soapMessageBuilder.append("\r\n    </a:ReplyTo>");
    			soapMessageBuilder.append("\r\n    <a:To s:mustUnderstand=\"1\">").append(escapeXml(url)).append("</a:To>");
    			soapMessageBuilder.append("\r\n    <o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">");
    				soapMessageBuilder.append("\r\n      <u:Timestamp Id=\"Timestamp\">");
    					soapMessageBuilder.append("\r\n        <u:Created>").append(strCreated).append("</u:Created>");
    					soapMessageBuilder.append("\r\n        <u:Expires>").append(strExpires).append("</u:Expires>");
    				soapMessageBuilder.append("\r\n      </u:Timestamp>");
    				soapMessageBuilder.append("\r\n      <o:UsernameToken>");
    				    soapMessageBuilder.append("\r\n        <o:Username>").append(escapeXml(userName)).append("</o:Username>");
    				    soapMessageBuilder.append("\r\n        <o:Password>").append(escapeXml(password)).append("</o:Password>");
    				soapMessageBuilder.append("\r\n      </o:UsernameToken>");
    			soapMessageBuilder.append("\r\n    </o:Security>");
    		soapMessageBuilder.append("\r\n  </s:Header>");
    		soapMessageBuilder.append("\r\n  <s:Body>");
    			soapMessageBuilder.append("\r\n    <t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">");
    				soapMessageBuilder.append("\r\n      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">");
    					soapMessageBuilder.append("\r\n        <a:EndpointReference>");
    					    soapMessageBuilder.append("\r\n          <a:Address>").append(escapeXml(resourceURI)).append("</a:Address>");
    					soapMessageBuilder.append("\r\n        </a:EndpointReference>");
    				soapMessageBuilder.append("\r\n      </wsp:AppliesTo>");
    				soapMessageBuilder.append("\r\n      <t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>");
    				soapMessageBuilder.append("\r\n      <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>");
    			soapMessageBuilder.append("\r\n    </t:RequestSecurityToken>");
    		soapMessageBuilder.append("\r\n  </s:Body>");
    	soapMessageBuilder.append("\r\n</s:Envelope>");

		HttpRequestExecutor requestExecutor = new HttpRequestExecutor(request);
		requestExecutor.setBody(soapMessageBuilder.toString());
	    request.setUrl(url);
	    request.setSoapRequest(true);

		return  new FrameDispatcher().sendRequest(requestExecutor, "POST");
   }

   // Escapes a value for use as XML element text.
   private static String escapeXml(String value)
   {
       if (value == null)
           return null;
       return value.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&apos;");
   }

   private static String[] requestAdfsCookies(HttpRequest request, String serviceNodeUrl, String samlResponse) throws ODataException
   {
	    // Copy the response into an Xml object so that it can be searched.
   		DbWrapper xml = new DbWrapper();
	    xml.load (samlResponse);

	    if (!xml.exists ( "/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion" ))
	    {
          if (xml.exists("/Envelope/Body/Fault/Detail/Text"))
          {
            xml.select ("/Envelope/Body/Fault/Detail/Text" );
            throw ErrorFactory2.create(new DataSourceException( xml.getText()));
          }
          else
            throw ErrorFactory2.create(new DataSourceException( "0 Unrecognized response when getting Federated Active Directory authentication, please check your credentials."));
	    }

	    // Get the assertion expiry date-time.
	    if (!xml.exists("/Envelope/Body/RequestSecurityTokenResponse/Lifetime/Expires"))
	    {
          if (xml.exists("/Envelope/Body/Fault/Detail/Text"))
          {
            xml.select ("/Envelope/Body/Fault/Detail/Text" );
            throw ErrorFactory2.create(new DataSourceException(xml.getText()));
          }
          else
            throw ErrorFactory2.create(new DataSourceException( "0 Unrecognized response when getting Federated Active Directory authentication, please check your credentials."));
	    }


    	xml.select ("/Envelope/Body/RequestSecurityTokenResponse/Lifetime/Expires" );
    	String assertionExpiryDate = xml.getText();

	    // Now select the token response element.
    	xml.select ("/Envelope/Body/RequestSecurityTokenResponse");

	    // Now finally do a post of the assertion.
    	request.setContentType ("application/x-www-form-urlencoded" );

	    // Post to the service node URL, not the STS endpoint.
	    request.setUrl(serviceNodeUrl + "/_trust/" );

	    HttpRequestExecutor requestExecutor = new HttpRequestExecutor(request);
        requestExecutor.addParameter("wresult", xml.getXml());
        requestExecutor.addParameter("wctx", serviceNodeUrl);
        requestExecutor.addParameter("wa", "wsignin1.0");

        try
        {
      		requestExecutor.post();
        }
        catch(Exception ex)
        {
          Logger2 logger = request.getLogger();
          if(logger != null)
          {
            logger.log(3, LogCategory.AUTHENTICATION ,"On-Premise ADFS cookies request failed.");
            logger.logException(3, LogCategory.AUTHENTICATION ,ex);
          }
          // A failed redirect after the sign-in response still leaves its cookies; only none is a failure.
          if (requestExecutor.getCookies().isEmpty())
            throw ErrorFactory2.create(new DataSourceException("On-Premise ADFS cookies request failed. " + ex.getMessage()));
        }
        finally
        {
          requestExecutor.releaseResources();
        }

	    // Extract the cookies, if any and form an overall cookie string.
	    StringBuilder cookiesString = new StringBuilder();
	    Hashtable cookies = requestExecutor.getCookies();
	    int index = 0;
	    for (Enumeration e = cookies.keys(); e.hasMoreElements(); )
        {
          if (index > 0)
          {
            cookiesString.append(";");
          }
          String key = StringUtils.asString(e.nextElement());
          String val = StringUtils.asString(cookies.get(key));
          cookiesString = cookiesString.append(key).append("=").append(val);
          index++;
        }
	    String parts[] = {cookiesString.toString(), assertionExpiryDate};
        return parts;
    }
}
