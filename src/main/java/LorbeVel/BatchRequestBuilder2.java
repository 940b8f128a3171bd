package LorbeVel;

import java.util.ArrayList;

public class BatchRequestBuilder2
{
	public static String NEWLINE = "\r\n";

	private boolean guidIds = false;
	private boolean inChangeset = false;
	private String batchBoundary = "";
	private String trailer = "";
	private String changesetBoundary = "";
	private String baseUri = "";
	private String method = "";
	private int partCount = 0;

	private StringBuilder buffer = new StringBuilder();

	public BatchRequestBuilder2(boolean guids)
	{
		guidIds = guids;
		// With guid ids, every boundary is the literal text "guid"; otherwise each boundary is a
		// random id.
		batchBoundary = guidIds ? "guid" : StringUtils.randomId();
		changesetBoundary = guidIds ? "guid" : StringUtils.randomId();
	}

	public void setBaseUri(String uri)
	{
		baseUri = uri;
	}

	public void setInChangeset(boolean value)
	{
		inChangeset = value;
	}

	public String getBatchBoundary()
	{
		return batchBoundary;
	}

	public void appendRequest (int partIndex, String content, String uri, ArrayList<Header> headers)
	{
		// With guid ids outside a changeset, each part gets its own numbered changeset, so part 0
		// uses "changeset_guid_1".
		String changesetId = (guidIds && !inChangeset) ? "guid_" + (partIndex + 1) : changesetBoundary; // Numbered ids for separate changesets

		if (!StringUtils.isEmpty(content)) {
			String size = "0";
			try {
				// The length is the byte count, not the character count; if encoding fails, "0" is
				// sent.
				size = StringUtils.valueOf(StringUtils.getBytes(content).length);
			} catch (RuntimeException e) {
				// The size stays "0"
			}
			headers.add(new Header("Content-Length", size));
		}

		// Outside a changeset, each request is wrapped in its own batch part and changeset. Inside
		// one, toString writes the shared opening and closing once.
		if (!inChangeset)
		{
			buffer.append(batchDelimiter(batchBoundary, false));
			buffer.append("Content-Type: multipart/mixed; boundary=changeset_").append(changesetId).append(NEWLINE).append(NEWLINE);
		}

		buffer.append(changesetDelimiter(changesetId, false));
		buffer.append("Content-Type: application/http").append(NEWLINE).append("Content-Transfer-Encoding: binary").append(NEWLINE);

		for (Header header : headers)
		{
			if (header.getType() == Header.HeaderType.MIME_PART)
				buffer.append(header.describe()).append(NEWLINE);
		}
		buffer.append(NEWLINE);

		// Headers are split between the MIME part and the embedded HTTP request by their type.
		buffer.append(method).append(" ").append(uri).append(" HTTP/1.1").append(NEWLINE);

		for (Header header : headers)
		{
			if (header.getType() == Header.HeaderType.EMBEDDED_REQUEST)
				buffer.append(header.describe()).append(NEWLINE);
		}

		buffer.append(NEWLINE);

		buffer.append(content).append(NEWLINE);

		if (!StringUtils.isEmpty(content))
			buffer.append(NEWLINE);

		if (!inChangeset) // Do not terminate Changeset entries individually
			buffer.append(changesetDelimiter(changesetId, true));
	}

	@Override
	public String toString ()
	{
		StringBuilder result = new StringBuilder();

		if (inChangeset)
		{
			result.append(batchDelimiter(batchBoundary, false));
			result.append("Content-Type: multipart/mixed; boundary=changeset_").append(changesetBoundary).append(NEWLINE).append(NEWLINE);
		}
		result.append(buffer.toString());
		if (inChangeset)
			result.append(changesetDelimiter(changesetBoundary, true));

		result.append(batchDelimiter(batchBoundary, true));

		return result.toString();
	}


	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getHost()
	{
		// Extract host name, hostname / path is the first slash after a protocol
		// Protocol is assumed to end with "://", which should be given
		String host = baseUri.substring(baseUri.indexOf("://") + 3);
		if (host.contains("/"))
			host = host.substring(0, host.indexOf("/"));
		return host;
	}

	private static String batchDelimiter(String id, boolean end)
	{
		return delimiterLine("batch", id, end);
	}

	private static String changesetDelimiter(String id, boolean end)
	{
		// The closing changeset line is followed by one more blank line.
		return delimiterLine("changeset", id, end) + (end ? NEWLINE : "");
	}

	private static String delimiterLine(String type, String id, boolean end)
	{
		StringBuilder line = new StringBuilder();

		line.append("--").append(type).append("_").append(id);
		if (end)
			line.append("--");

		line.append(NEWLINE);

		return line.toString();
	}
}

//EOF
