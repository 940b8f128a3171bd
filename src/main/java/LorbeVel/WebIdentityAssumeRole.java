package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This object represents a <code>STS AssumeRoleWithWebIdentity</code> credential provider.</p>
 *
 * @see AwsCredentialProvider
 */
public class WebIdentityAssumeRole extends AwsCredentialProvider {

   /**
    * Create an object representing a STS AssumeRoleWithWebIdentity.
    */
   public WebIdentityAssumeRole() {
   }

   /**
    * Signs the request by calling AssumeRoleWithWebIdentity. Parameters read:
    * <ul>
    * <li><code>Duration</code> - the duration, in seconds, of the role session. By default, the value is set to 3600
    * seconds.</li>
    * <li><code>AWSWebIdentityToken</code> - the token or a reference to a file containing the token. If this is not
    * specified, the file named by the environment variable <code>AWS_WEB_IDENTITY_TOKEN_FILE</code> is read.</li>
    * <li><code>RoleARN</code> - The role arn to use for the call. If missing, the environment variable
    * <code>AWS_ROLE_ARN</code> is read.</li>
    * </ul>
    * The session name is taken from the environment variable <code>AWS_ROLE_SESSION_NAME_ENV_VAR</code> when it is set.
    */
   @Override
   public void signRequest(Connection2 connectionImpl, Parameters props) throws ODataException {

      // The action name doubles as the service name for signing and as the Action form field, so
      // both always match.
      String actionName = "AssumeRoleWithWebIdentity";
      setServiceName(actionName);

      String webIdentityToken =  props.getProperty("AWSWebIdentityToken");
      String roleArn = props.getProperty("RoleARN");

      // No token given: read it from the file named in the environment.
      if (TextUtil.isEmpty(webIdentityToken)) {
         //Attempt to read the AWS_WEB_IDENTITY_TOKEN_FILE environment variable.
         connectionImpl.getLogger().log(1, LogCategory.AUTH, "Attempting to read " +
               "the AWS_WEB_IDENTITY_TOKEN_FILE environment variable."); //$NON-NLS-1$
         // This path is taken only when no token property is given; a missing variable is fatal
         // because the request cannot be built without a token.
         String filePath = Environment.getVariable("AWS_WEB_IDENTITY_TOKEN_FILE", null, connectionImpl.getLogger()); //$NON-NLS-1$

         if (TextUtil.isEmpty(filePath)) {
            throw ErrorFactory.create("A value for {0} could not be found in " +
                  "the environment variables.", new Object[] {"AWS_WEB_IDENTITY_TOKEN_FILE"});
         }

         //Attempt to read the file specified in the AWS_WEB_IDENTITY_TOKEN_FILE environment variable.
         connectionImpl.getLogger().log(1, LogCategory.AUTH, "Attempting to read " +
               "the file specified in the AWS_WEB_IDENTITY_TOKEN_FILE environment variable."); //$NON-NLS-1$

         //Reading from a file requires disk I/O access.
         connectionImpl.checkAccess("diskio",  //$NON-NLS-1$
               "STSAssumeRoleWithWebIdentity"); //$NON-NLS-1$

         // The disk I/O permission check must come before this read, so the file is opened only
         // after access is granted.
         webIdentityToken = TextUtil.readContent(filePath);
      } else if (TextUtil.isFileReference(webIdentityToken)) { //The token refers to a file
         // A token property that is a file reference is replaced by the file's content; any other
         // value is sent as the literal token.
         connectionImpl.checkAccess("diskio",  //$NON-NLS-1$
               "STSAssumeRoleWithWebIdentity"); //$NON-NLS-1$
         webIdentityToken = TextUtil.readContent(webIdentityToken);
      }


      if (TextUtil.isEmpty(roleArn)) {
         //Attempt to read the AWS_ROLE_ARN environment variable.
         connectionImpl.getLogger().log(1, LogCategory.AUTH, "Attempting to read the AWS_ROLE_ARN environment variable."); //$NON-NLS-1$
         String roleArnVar = "AWS_ROLE_ARN"; //$NON-NLS-1$
         roleArn = Environment.getVariable(roleArnVar, null, connectionImpl.getLogger());

         // Not fatal here: the request still goes out and the service response decides the
         // outcome.
         if (TextUtil.isEmpty(roleArn)) {
            connectionImpl.log(3, LogCategory.DEFAULT, TextUtil.format(
                  "A value for {0} could not be found in the environment variables.", roleArnVar)); //$NON-NLS-1$
         }
      }


      // Attempt to read the AWS_ROLE_SESSION_NAME_ENV_VAR environment variable.
      connectionImpl.getLogger().log(1, LogCategory.AUTH, "Attempting to read " +
            "the AWS_ROLE_SESSION_NAME_ENV_VAR environment variable."); //$NON-NLS-1$
      String sessionName = Environment.getVariable("AWS_ROLE_SESSION_NAME_ENV_VAR", null, connectionImpl.getLogger()); //$NON-NLS-1$
      // The environment variable wins; the connection properties supply the session name only when
      // it is empty.
      sessionName = TextUtil.ifEmpty(sessionName, AwsCredentialProvider.getSessionName(props));

      //Get the remaining values from parameters
      prepareRequest(connectionImpl, props);
      // An empty or missing Duration falls back to 3600 seconds, one hour; the value is passed
      // through as text without range checks.
      String duration = TextUtil.ifEmpty(props.getProperty("Duration"), "3600"); //$NON-NLS-1$ //$NON-NLS-2$

      //Construct the parameters of remaining values
      ArrayList<String> formDataParams = new ArrayList<String>();
      // Entries alternate name then value, so additions must keep pairs adjacent.
      formDataParams.add("Action"); //$NON-NLS-1$
      formDataParams.add(actionName);
      formDataParams.add("DurationSeconds"); //$NON-NLS-1$
      formDataParams.add(duration);
      formDataParams.add("RoleArn"); //$NON-NLS-1$
      formDataParams.add(roleArn);
      formDataParams.add("RoleSessionName"); //$NON-NLS-1$
      formDataParams.add(sessionName);
      formDataParams.add("Version"); //$NON-NLS-1$
      formDataParams.add("2011-06-15"); //$NON-NLS-1$
      formDataParams.add("WebIdentityToken"); //$NON-NLS-1$
      formDataParams.add(webIdentityToken);

      connectionImpl.getLogger().log(1, LogCategory.AUTH, "Calling AssumeRoleWithWebIdentity."); //$NON-NLS-1$

      try {
         sendRequest(request, "POST", null, formDataParams, true); //$NON-NLS-1$
      } catch (ODataException e) {
         // A missing role ARN is only logged above, so the call is sent anyway; the service's
         // null-roleArn rejection is turned into the clearer environment-variable error here.
         if (TextUtil.contains(TextUtil.messageOf(e), "Value null at 'roleArn' failed to satisfy constraint", true)) { //$NON-NLS-1$
            throw ErrorFactory.create("A value for {0} could not be found in the environment variables.", //$NON-NLS-1$
                  new Object[] {"AWS_ROLE_ARN"}); //$NON-NLS-1$
         }
         throw e;
      }
   }
}
