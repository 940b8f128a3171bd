package LorbeVel;

import java.util.Vector;

/**
 * ResponseData ::= SEQUENCE {
 * version             [0]     EXPLICIT Version DEFAULT v1,
 * responderID                 ResponderID,
 * producedAt                  GeneralizedTime,
 * responses                   SEQUENCE OF SingleResponse,
 * responseExtensions  [1]     EXPLICIT Extensions OPTIONAL }
 */
class ResponseData
{
	public int version       = 0;
	public DefaultContext responderName = null; // or public byte[]
	public byte[] responderKeyHash    = null;
	public String producedAt  = "";
	public Vector<CertStatusEntry> responses = new Vector<CertStatusEntry>();
	public Vector<TaggedField> extensions = null;



	public void decode(DerReader input)
	{
		input.beginSequence();
		// Tags are context-specific constructed forms, 0xa0 OR'd with the tag number, for example
		// [1] gives 0xa1.
		int lastTag = input.peekTag();

		if (lastTag == (0 | 0xa0))
		{
			input.enterTag(lastTag);
			version = input.readInt();
			input.endTag();
			lastTag = input.peekTag();
		}
		else
		{
			// When [0] is absent, version falls back to the DER default v1, encoded as 0.
			version = 0;  // default value
		}

		if (lastTag == (1 | 0xa0))
		{
			input.enterTag(lastTag);
			responderName = new DefaultContext();
			responderName.decode(input);
			input.endTag();
		}
		else if (lastTag == (2 | 0xa0))
		{
			input.enterTag(lastTag);
			responderKeyHash = input.readOctetString();
			input.endTag();
		}
		else
		{
			// Only [1] (a name) and [2] (a key hash) are accepted as ResponderID; anything else
			// aborts decoding.
			throw(new ParseException(446, "Unsupported ResponderID type: " + lastTag));
		}

		producedAt = input.readTime();
		input.beginSequence();
		while (input.hasMore() == true)
		{
			CertStatusEntry response = new CertStatusEntry();

			response.readFrom(input);
			responses.add(response);
		}
		input.endSequence();

		// The extensions field is optional; any trailing element other than [1] is not read, and
		// extensions stays null.
		if (input.hasMore() == true)
		{
			int savedTag = input.peekTag();

			if (savedTag == (1 | 0xa0))
			{
				extensions = new Vector<TaggedField>();

				input.enterTag(savedTag);
				TaggedField.readAll(input, extensions);
				input.endTag();
			}
		}

		input.endSequence();
	}

}
