package LorbeVel;

import java.util.HashMap;

public class RoleChainCredentialsProvider extends AwsCredentialProvider {
	private String chainToken;
	
	@Override
	public void signRequest(Connection2 session, Parameters params) throws ConnectorException {
		String roleArnValue = params.getProperty("RoleARN");
		String[] roleArns = parseCredentials(roleArnValue);
		if (roleArns.length == 0) {
			throw DynamoMessages.createException("Unable to retrieve temporary credentials with Role: [{0}].", new Object[] {roleArnValue});
		}
		// The persisted token from an earlier call lets roles already assumed be reused instead of
		// fetched again.
		String chainToken = session.getProperty("_persist_credentialstoken");
		CredentialChain existingChain = parseChain(chainToken, roleArns);
		CredentialChain updatedChain = new CredentialChain();

		// Only the leading links whose roles match the current list are kept; every later role is
		// assumed again.
		int doneCount = existingChain.countMatching(roleArns);
		for (int i = 0; i < doneCount; i++) {
			updatedChain.add(existingChain.get(i));
		}

		for (int i = doneCount; i < roleArns.length; i++) {
			ConnectionProperties roleCfg = ConfigFactory.createEmpty();
			StringUtils.copyProperties(params, roleCfg, false);
			roleCfg.setProperty("RoleARN", roleArns[i]);
			roleCfg.setProperty("TemporaryCredentials", "true");
			// Each role after the first is assumed using the temporary credentials of the role
			// before it.
			if (i > 0) {
				SessionCredentials previous = updatedChain.get(i - 1);
				roleCfg.setProperty("AccessKey", previous.getAccessKeyId());
				roleCfg.setProperty("SecretKey", previous.getSecretAccessKey());
				roleCfg.setProperty("SecurityToken", previous.getSessionToken());
			}

			CredentialsResponse response = new CredentialsResponse();
			response.signRequest(session, roleCfg);
			if (StringUtils.isEmpty(response.getAccessKeyId()) || StringUtils.isEmpty(response.getSecretAccessKey())) {
				throw DynamoMessages.createException("Unable to retrieve temporary credentials with Role: [{0}].", new Object[] {roleArns[i]});
			}
			updatedChain.add(new SessionCredentials(roleArns[i], response.getAccessKeyId(), response.getSecretAccessKey(), response.getSessionToken(), response.getExpiration()));
		}

		SessionCredentials latest = updatedChain.getLast();
		if (latest != null) {
			this.accessKeyId = latest.getAccessKeyId();
			this.secretAccessKey = latest.getSecretAccessKey();
			this.sessionToken = latest.getSessionToken();
			this.expiration = latest.getExpiresAt();
		}
		// The token records every link and also the last link in unchained form, so a reader
		// expecting a single role can still use it.
		this.chainToken = serializeChain(updatedChain);
	}
	
	public String getChainToken() {
		return chainToken;
	}

	public static String[] parseCredentials(String roleArnValue) {
		if (roleArnValue == null) {
			return new String[0];
		}
		return StringUtils.split(roleArnValue, true, ";", true);
	}

	private static String serializeChain(CredentialChain chain) {
		StringBuilder buff = new StringBuilder();
		 
		buff.append("_role_chain_count").append("=").append(chain.size()).append(";");
		for (int i = 0; i < chain.size(); i++) {
			buff.append(formatChainLink(i, chain.get(i))).append(";");
		}

		SessionCredentials current = chain.getLast();
		if (current != null) {
			buff.append(formatCredentials(current));
		}
		return buff.toString();
	}

	/**
	 * An empty token gives an empty chain; a token without a positive count is read as one
	 * unchained set of credentials.
	 */
	private static CredentialChain parseChain(String chainToken, String[] roleArns) throws ConnectorException {
		CredentialChain result = new CredentialChain();
		if (StringUtils.isEmpty(chainToken)) {
			return result;
		}
		
		HashMap<String, String> attrs = new HashMap<String, String>();
		String[] tokens = StringUtils.splitByChar(chainToken, true, ';');
		for (String token : tokens) {
			int eq = token.indexOf('=');
			if (eq > 0) {
				attrs.put(token.substring(0, eq), token.substring(eq + 1));
			}
		}
		
		int chainCount = StringUtils.parseInt(attrs.get("_role_chain_count"), 0);
		if (chainCount <= 0) {
			// single role case or non-chained token
			return parseSingleCredentials(attrs, roleArns);
		}
		
		for (int i = 0; i < chainCount; i++) {
			String ak = attrs.get("_accesskey_" + i);
			String sk = attrs.get("_secretkey_" + i);
			String token = attrs.get("_sessiontoken_" + i);
			String expiresAt = attrs.get("_expires_" + i);
			String roleArn = attrs.get("_role_arn_" + i);
			// Links that lack an access or secret key are skipped, so later links can shift to
			// lower positions in the result.
			if (StringUtils.isEmpty(ak) || StringUtils.isEmpty(sk)) {
				continue;
			}
			result.add(new SessionCredentials(roleArn, ak, sk, token, expiresAt));
		}
		return result;
	}

	private static CredentialChain parseSingleCredentials(HashMap<String, String> attrs, String[] roleArns) throws ConnectorException {
		CredentialChain result = new CredentialChain();
		// An unchained token can only be used when exactly one role is configured.
		if (roleArns == null || roleArns.length != 1) {
			// an unchained token can only be used for a single role
			return result;
		}
		
		String ak = attrs.get("_accesskey");
		String sk = attrs.get("_secretkey");
		String token = attrs.get("_sessiontoken");
		String expiresAt = attrs.get("_expires");
		if (StringUtils.isEmpty(ak) || StringUtils.isEmpty(sk)
			|| StringUtils.isEmpty(token) || StringUtils.isEmpty(expiresAt)) {
			// some credentials are missing
			return result;
		}
		result.add(new SessionCredentials(roleArns[0], ak, sk, token, expiresAt));
		return result;
	}

	private static String formatCredentials(SessionCredentials credentials) {
		return StringUtils.format("_accesskey={0};_secretkey={1};_sessiontoken={2};_expires={3}", new String[] {
			credentials.getAccessKeyId(), 
			credentials.getSecretAccessKey(),
			credentials.getSessionToken(),
			credentials.getExpiresAt(),
		});
	}
	
	private static String formatChainLink(int idx, SessionCredentials credentials) {
		return StringUtils.format("_accesskey_{0}={1};_secretkey_{0}={2};_sessiontoken_{0}={3};_expires_{0}={4};_role_arn_{0}={5}", new String[] {
			StringUtils.intToString(idx),
			credentials.getAccessKeyId(), 
			credentials.getSecretAccessKey(),
			credentials.getSessionToken(),
			credentials.getExpiresAt(),
			credentials.getRoleArn(),
		});
	}
	
}
