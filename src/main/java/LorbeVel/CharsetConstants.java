package LorbeVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set the MySQL protocol server uses when the client has not chosen one (utf8).
 */
final class CharsetConstants
{
    static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private CharsetConstants()
    {
    }
}
