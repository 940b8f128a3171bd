package LorbeVel;

/**
 * A marker interface extending FtpDataSink.
 */
public interface ExtendedResult extends FtpDataSink
{
}
