package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compresses data from an {@link InputStream} to an {@link OutputStream}.
 */
class StreamEncoder extends CoderBase {

	private InputStream in = null;
	private OutputStream out = null;
	private byte[] compressed = null;
	/**
	 * Level starts at 1 and is never changed here, so configure always picks the 256 KiB
	 * dictionary.
	 */
	private int level = 1;

	public StreamEncoder() {
		super(196865L);
	}

	@Override
	public void setInput(int i, StreamSource s) {
		super.setInput(i, s);
		in = s.openStream();
	}

	@Override
	public void setOutput(int i, StreamTarget s) {
		super.setOutput(i, s);
		out = s.openStream();
	}

	@Override
	public void initialize() {
		
		// The declared input size becomes the encode length.
		long length = getInput(0).getLength();
		long limit = getOutput(0).getExpectedSize();
		// An output limit of 0 is turned into -1 before it is passed to the encoder.
		if (limit==0) limit = -1;
		
		try {
			// encoder settings based on level
			LzmaEncoder encoder = new LzmaEncoder();
			this.configure(encoder);
			
			// encode operation
			encoder.code(in, out, length, limit, null);

			// store result
			try {
				// Only the encoder properties are kept in compressed; the encoded data itself goes
				// to out.
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				encoder.writeProperties(result);
				compressed = result.toByteArray();
			} catch (IOException e) {
				// IO failures are rethrown unchecked as SshException.
				throw new SshException(e);
			}
		} catch (IOException e) {
			throw new SshException(e);
		}
	}

	/**
	 * Level 1 or lower uses a 256 KiB dictionary, growing up to 64 MiB at level 5 and above; fast
	 * bytes rise from 32 to 64 from level 4.
	 */
	private void configure(LzmaEncoder encoder) {
		
		int dictionarySize;
		int fastBytes;
		if (level <= 1) {
			dictionarySize = 256 * 1024;
			fastBytes = 32;
		} else if (level == 2) {
			dictionarySize = 1024 * 1024;
			fastBytes = 32;
		} else if (level == 3) {
			dictionarySize = 16 * 1024 * 1024;
			fastBytes = 32;
		} else if (level == 4) {
			dictionarySize = 32 * 1024 * 1024;
			fastBytes = 64;
		} else {
			dictionarySize = 64 * 1024 * 1024;
			fastBytes = 64;
		}
		
		encoder.setDictionarySize(dictionarySize);
		encoder.setFastBytes(fastBytes);
	}
}
