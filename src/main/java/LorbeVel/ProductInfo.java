package LorbeVel;

/**
 * Fixed product name, version and charset, all held as mutable public static fields.
 */
public class ProductInfo {
    public static String productName = "Sample Data Gateway";
    public static String version = "5.0.0";
    public static String charset = "utf8";
}
