package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip archive from a stream (the JDK's java.util.zip does the decoding). open lists the
 * entries; extract hands the entries named in a list to the event handler: onFlagsChanged when an
 * entry begins, onDataChunk with its bytes, onCodeReceived when it ends, onRowEvent on an error.
 * Settings (config): WriteToProgressEvent, WriteToFile, FilenamesCaseSensitive.
 */
class ZipReader extends ConfigurableProcessor
{
	private final ResponseEventHandler events;
	private InputStream input;
	private final List<String> names = new ArrayList<>();
	private final List<byte[]> contents = new ArrayList<>();
	private boolean opened = false;
	private boolean writeToProgressEvent = false;
	private boolean writeToFile = true;
	private boolean caseSensitive = true;

	ZipReader(ResponseEventHandler events, Object owner)
	{
		super(owner);
		this.events = events;
	}

	void setInput(InputStream input)
	{
		this.input = input;
		this.opened = false;
		names.clear();
		contents.clear();
	}

	/**
	 * Reads the entry list (and the entries) of the archive; a damaged archive is refused.
	 */
	void open() throws SshException
	{
		if (opened)
			return;
		if (input == null)
			throw new SshException(119, "A valid archive stream must be specified.");
		try
		{
			ZipInputStream zip = new ZipInputStream(input);
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zip.getNextEntry()) != null)
			{
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				int n;
				while ((n = zip.read(buffer)) > 0)
					data.write(buffer, 0, n);
				names.add(entry.getName());
				contents.add(data.toByteArray());
			}
		}
		catch (IOException e)
		{
			throw new SshException(e, 101, "The archive is damaged: " + e.getMessage());
		}
		opened = true;
	}

	int getEntryCount()
	{
		return names.size();
	}

	String getEntryName(int index)
	{
		return names.get(index);
	}

	/**
	 * Hands the entries named in the list (separated by '|', ',' or ';'; '*' for all) to the event
	 * handler. Only event output is supported: entries are not written to files.
	 */
	void extract(String entryNames) throws SshException
	{
		open();
		if (writeToFile || !writeToProgressEvent)
			throw new SshException(119, "The zip reader only extracts to progress events.");
		List<String> wanted = new ArrayList<>();
		for (String name : entryNames.split("[|,;]"))
			if (!name.trim().isEmpty())
				wanted.add(name.trim());
		for (int i = 0; i < names.size(); i++)
		{
			String name = names.get(i);
			if (!isWanted(wanted, name))
				continue;
			try
			{
				events.onFlagsChanged(i, new boolean[] { false });
				byte[] data = contents.get(i);
				events.onDataChunk(data, name, data.length, data.length);
				events.onCodeReceived(i);
			}
			catch (RuntimeException e)
			{
				events.onRowEvent(name, 101, i, e.getMessage(), new boolean[] { false });
			}
		}
	}

	private boolean isWanted(List<String> wanted, String name)
	{
		for (String w : wanted)
			if (w.equals("*") || (caseSensitive ? w.equals(name) : w.equalsIgnoreCase(name)))
				return true;
		return false;
	}

	void close()
	{
		names.clear();
		contents.clear();
		opened = false;
	}

	@Override
	protected String configure(ParameterToken token) throws SshException
	{
		if (token.nameEquals("WriteToProgressEvent"))
		{
			if (token.isValueless())
				return "" + writeToProgressEvent;
			writeToProgressEvent = token.asBoolean();
			return "";
		}
		if (token.nameEquals("WriteToFile"))
		{
			if (token.isValueless())
				return "" + writeToFile;
			writeToFile = token.asBoolean();
			return "";
		}
		if (token.nameEquals("FilenamesCaseSensitive"))
		{
			if (token.isValueless())
				return "" + caseSensitive;
			caseSensitive = token.asBoolean();
			return "";
		}
		return super.configure(token);
	}
}
