package LorbeVel;

class FeatureChecker extends AddressBase {

    /**
     * Always false, for any feature name, including null.
     */
    public boolean isSupported(String feature) {
        return false;
    }
}
