package LorbeVel;

import java.io.InputStream;

public abstract class ByteInputBase extends InputStream
{
}
