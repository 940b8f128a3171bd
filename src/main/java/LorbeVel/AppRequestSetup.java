package LorbeVel;

public class AppRequestSetup {

    /**
     * Applies metadata properties before OAuth setup, so OAuth sees the UseCDataCallback value set
     * here.
     */
    public static void configure(SchemaAccess contextHolder, Parameters oaProperties) throws ODataException {
        ConnectionDefaults.apply(oaProperties, contextHolder);

        // A missing or unparseable flag counts as false.
        boolean isVendorApp = StringUtils.toBoolean(oaProperties.getValue("IsCDataApp"), false);
        if (isVendorApp) {
            oaProperties.setValue("UseCDataCallback", "true");
        }

        OAuthHelper.configure(contextHolder, oaProperties, null);
    }
}
