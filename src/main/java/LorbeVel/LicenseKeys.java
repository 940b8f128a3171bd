package LorbeVel;

public class LicenseKeys implements Labeled2 {
    /**
     * Constant date value exposed with the encoded strings below.
     */
    public static final DateTimeValue buildDate = new DateTimeValue(2021, 4, 6);

    @Override
    public String getName() {
        // Fixed encoded string returned unchanged as the name.
        return "IOrOSmSkJB4JslPlW1ncyVm9mFH23NNJMcvtxAO3P+1QlTn1lHXJ51B2h6+zNgRR";
    }

    @Override
    public String getDescription() {
        return "tgv/dR3t+pir+B5QPi8GFrz9bzSlWk8nRoAzPTnv8ny0epavnb3+/+ZXgkZ1JdQT";
    }
}
