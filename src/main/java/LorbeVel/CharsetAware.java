package LorbeVel;

/**
 * A transport that is told the character set of the response it carries.
 */
interface CharsetAware
{
    void setCharset(String charset);
}
