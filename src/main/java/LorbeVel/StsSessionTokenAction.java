package LorbeVel;

public class StsSessionTokenAction extends AwsCredentialProvider {

    @Override
    public void signRequest(Connection2 connector, Parameters parameters) throws ODataException {
        // The service name must be set before prepareRequest, so the prepared request targets
        // GetSessionToken.
        setServiceName("GetSessionToken");
        prepareRequest(connector, parameters);
        // The duration defaults to 3600 seconds, one hour, when the parameter is empty.
        String duration = StringUtils.defaultIfEmpty(parameters.get("Duration"), "3600");
        String serialNumber = parameters.get("MfaSerial");
        String tokenCode = parameters.get("MfaToken");
        // The MFA serial and token are added only when given, and the signature is built over this
        // exact URL, so the URL sent must not change after signing.
        String queryString = request.getUrl() + "?Action=GetSessionToken&DurationSeconds=" +
                TextUtil.urlEncode(duration, true) +
                (!TextUtil.isEmpty(serialNumber) ? "&SerialNumber=" + TextUtil.urlEncode(serialNumber, true) : "") +
                (!TextUtil.isEmpty(tokenCode) ? "&TokenCode=" + TextUtil.urlEncode(tokenCode, true) : "") +
                "&Version=2011-06-15";
        String authorization = AwsV4Signer.buildAuthorization("sts",
                parameters.get("AccessKey"), parameters.get("SecretKey"), requestDate, region, "GET", queryString, "",
                request.getHeaders());
        request.setAuthorization(authorization);
        // The URL set here must be the same string that was signed above.
        request.setUrl(queryString);
        sendRequest(request, "GET", null, null, true);
    }

}
