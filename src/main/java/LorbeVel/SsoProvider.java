package LorbeVel;

/**
 * The single sign-on identity providers a connection can name (SSOProperties / SSOLoginUrl), NONE when SSO is off.
 */
enum SsoProvider {
    NONE,
    OKTA,
    ADFS,
    AZURE_AD,
    PING_FEDERATE,
    PING_ONE,
    ONE_LOGIN,
    CYBER_ARK,
    KEYCLOAK,
    SAP_IAS
}
