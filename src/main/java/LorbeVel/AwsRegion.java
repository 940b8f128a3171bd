package LorbeVel;

/**
 * One AWS region: its code (us-east-1), its name as a connection setting gives it (NORTHERNVIRGINIA)
 * and its domain (amazonaws.com).
 */
class AwsRegion {
    private final String code;
    private final String name;
    private final String domain;

    AwsRegion(String code, String name, String domain) {
        this.code = code;
        this.name = name;
        this.domain = domain;
    }

    String getCode() {
        return code;
    }

    String getName() {
        return name;
    }

    String getDomain() {
        return domain;
    }

    /** The region's host suffix, e.g. "us-east-1.amazonaws.com". */
    String getDisplayName() {
        return code + "." + domain;
    }
}
