package LorbeVel;

public class RemotingJdbcDaemon extends AbstractProtocolSession {

    @Override
    public void onOpen() throws Exception {
        int[] idle = new int[1];
        // idle is an out parameter filled by the license check.
        LicenseManager.checkLicense(12, getClass(), sessionId, false, idle);

        String licenseCode = LicenseManager.getLicenseData();
        String productCode = LicenseKeyCodec.extractProductCode(licenseCode);

        // A positive idle value makes the session verbose; the product option is set only when it
        // is zero and license data exists.
        if (idle[0] > 0) {
            verbose = true;
        } else if (licenseCode != null && licenseCode.length() > 0) {
            setRawOption(productCode, "Acme JDBC Driver For API 2026");
        }
    }

    @Override
    protected String getServiceName() {
        return protocol + " Remoting JDBC";
    }

    @Override
    public String getDescription() {
        return "Acme JDBC remoting daemon";
    }

    @Override
    protected ServiceFactory createProtocol() {
        return new ProtocolFactory();
    }

}
