package LorbeVel;

public class LicenseChecker {

    /**
     * Results come back through one-element arrays; each array is reset first so callers never see
     * stale values.
     */
    public static boolean checkLicense(final String[] productName, final boolean[] valid,
                            final boolean[] temp, final int[] errorCode)
        throws Exception {
        productName[0] = "";
        errorCode[0] = 0;
        valid[0] = false;
        temp[0] = false;

        int outErrorCode[] = new int[]{0};
        String outRegKey[] = new String[]{""};

        // Exceptions are swallowed on purpose; the outcome is judged only from outErrorCode.
        try {
            // get the license string first
            outRegKey[0] = LicenseManager.getLicenseString(0, null,
                outErrorCode, outRegKey, false, false, errorCode);
        } catch(Exception licEx) {
            // ignored; outErrorCode is checked below
        }

        /* Process available license string first */
        if(outErrorCode[0] == 0) {
            boolean trialLic = false;

            // Non-short-circuit &, so the upper-casing still runs when the key is null or empty.
            if (!StringUtils.isNullOrEmpty(outRegKey[0]) &
                    (StringUtils.toUpperCase(outRegKey[0])).startsWith(
                            "EXPIRING TRIAL")) {

                // Yes, the result is expiring trial
                trialLic = true;

            }

            if (trialLic) {
                temp[0] = true;
            }

            // trial or full license
            productName[0] = LicenseManager.lookupLicenseName(outRegKey[0]);

            return true;

        } else {
            /* A license error occurred; error code 9 also sets the trial flag */
            temp[0] = outErrorCode[0] == 9;
            // Any nonzero error code yields false and "NOT LICENSED", with the trial flag set only
            // for code 9.
            productName[0] = "NOT LICENSED";
            return false;
        }
    }
}
