package LorbeVel;

/**
 * What the $metadata document of an OData service says about the service, kept per service URL:
 * its OData version and which $apply transformations it supports (aggregate, groupby, filter).
 */
class ParseResult2
{
    String version;
    boolean aggregationSupported;
    boolean groupBySupported;
    /** The filter transformation of $apply. */
    boolean transformSupported;
}
