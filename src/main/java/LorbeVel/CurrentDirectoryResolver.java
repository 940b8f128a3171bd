package LorbeVel;

import java.io.File;
import java.io.IOException;

public class CurrentDirectoryResolver implements Formatter
{
	@Override
	public String format(String[] names, String[] values) throws ConnectorException {
		try
		{
			return new File(".").getCanonicalPath();
		}
		catch(IOException e)
		{
			throw new ConnectorException(StringUtils.nameOf(this), "Could not get current directory: " + StringUtils.errorMessage(e));
		}
	}
}
