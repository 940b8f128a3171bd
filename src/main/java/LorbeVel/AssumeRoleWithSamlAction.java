package LorbeVel;

import java.util.ArrayList;
import java.util.List;

public class AssumeRoleWithSamlAction extends AwsCredentialProvider {

  @Override
  public void signRequest(Connection2 connection, Parameters request)
    throws ODataException {
    // The service name is set before prepareRequest runs, so the request is prepared for the
    // AssumeRoleWithSAML action.
    this.setServiceName("AssumeRoleWithSAML");
    prepareRequest(connection, request);
    String assertion = request.getProperty("SamlAssertion");
    String roleArn = request.getProperty("RoleARN");
    String principalArn = request.getProperty("PrincipalARN");
    // When no Duration is given, the session lasts 3600 seconds.
    String duration = StringUtils.orDefault(
        request.getProperty("Duration"), "3600");
    String policy = connection.getProperty("Policy");

    // The list holds alternating name and value entries, so every name is followed directly by its
    // value.
    ArrayList<String> params = new ArrayList<String>();
    params.add("Action");
    params.add("AssumeRoleWithSAML");

    params.add("DurationSeconds");
    params.add(duration);

    params.add("Version");
    params.add("2011-06-15");

    params.add("RoleArn");
    params.add(roleArn);

    params.add("PrincipalArn");
    params.add(principalArn);

    params.add("SAMLAssertion");
    params.add(assertion);

    params.add("Policy");
    params.add(policy);

    this.sendRequest(this.request, "POST", null, params, true);
  }
}
