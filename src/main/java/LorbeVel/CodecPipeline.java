package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs data through plain, deflate or GZIP codec streams and reports encoded and decoded bytes to
 * an optional listener.
 */
public class CodecPipeline extends MimeBase
{
	/**
	 * Codec mode: pass-through. The <B>CodecPipeline</B> uses the plain
	 * streams without compression. This mode is the default.
	 * @see #setMode(int)
	 */
	public static int MODE_PLAIN = 0;

	/**
	 * Codec mode: the <B>CodecPipeline</B> uses the deflate streams.
	 * @see #setMode(int)
	 */
	public static int MODE_DEFLATE = 1;

	/**
	 * Codec mode: the <B>CodecPipeline</B> uses the GZIP streams.
	 * @see #setMode(int)
	 */
	public static int MODE_GZIP = 2;

	public int mode = MODE_PLAIN;	// One of the MODE_ constants
	private byte[] pendingInput = null;
	private String tag = "";
	private ChunkWriter listener = null;
	private ByteArrayOutputStream sinkBuffer = null;
	private OutputStream sink = null;

	private BufferedByteInputStream sourceBuffer = null; // Accumulates the input for the decoding stream
	private CodecInputStream sourceStream = null; // Decoding stream which reads from 'sourceBuffer'
	private boolean collectingDigest = false; // If this is 'true', then all emitted bytes will also be accumulated in 'digest'
	private ByteBuilder digest = new ByteBuilder();
	private HeaderParser codec;
	private int level = 4; // Default compression level
	private boolean flushMode = false;		// Passed to the codec streams as their no-wrap setting

	/**
	 @param listener if a <B>ChunkWriter</B> instance, the class will write the encoded and decoded data to it
	 @param cfg passed on to the base class
	 */
	public CodecPipeline(Object listener, Object cfg)
	{
		super(cfg);
		if (listener instanceof ChunkWriter)
			this.listener = (ChunkWriter) listener;
	}

	/**
	 * Sets the level of compression to be used for the output.
	 * @param level the compression level
	 */
	public void setLevel (int level)
	{
		this.level = level;
	}

	/**
	 * Sets the no-wrap setting passed to the input and output streams.
	 * @param flush the no-wrap setting
	 */
	public void setFlushMode (boolean flush)
	{
		flushMode = flush;
	}

	/**
	 * Changes the <B>codec mode</B> used by the <B>CodecPipeline</B>.
	 * @param mode one of <B>MODE_PLAIN</B>, <B>MODE_DEFLATE</B> or <B>MODE_GZIP</B>
	 */
	public void setMode (int mode)
	{
		this.mode = mode;
	}

	private CodecInputStream wrapInput (InputStream in)
	{
		try
		{
			CodecInputStream stream = null;
			if (mode == MODE_GZIP)
				stream = new GzipInputStream(in);
			else if (mode == MODE_DEFLATE)
			{
				stream = new DeflateInputStream(in, false);
				((DeflateInputStream) stream).setStreaming(true);
			}
			else if (mode == MODE_PLAIN)
				stream = new CodecInputStream(in);

			if (stream != null)
				stream.setNoWrap(flushMode);

			return stream;
		}
		catch (IOException e)
		{
			throw new SshException(e);
		}
	}

	private OutputStream wrapOutput (OutputStream out)
	{
		CompressedOutputStream outStream = null;
		if (mode == MODE_GZIP)
			outStream = new TarOutputStream(out);
		else if (mode == MODE_DEFLATE)
			outStream = new DeflateOutputStream(out);
		else if (mode == MODE_PLAIN)
			outStream = new CompressedOutputStream(out);

		if (outStream != null)
		{
			outStream.setNoWrap(flushMode);
			// The compression level is written to the stream at the start of the output.
			outStream.setCompressionLevel(level);
		}
		return outStream;
	}

	public void closeOutput (boolean force) throws SshException
	{
		try
		{
			// The output stream is created lazily and kept between calls unless it is forced
			// closed.
			if (sink == null)
			{
				if (sinkBuffer == null)
					sinkBuffer = new ByteArrayOutputStream();
				sink = wrapOutput(sinkBuffer);
			}

			if (pendingInput != null && pendingInput.length > 0)
			{
				sink.write(pendingInput, 0, pendingInput.length);
				pendingInput = null;
			}

			// A forced close flushes the codec and drops both the stream and the buffer, so the
			// next call starts a fresh stream.
			if (force)
			{
				sink.flush();
				sink.close();
				sink = null;
			}

			// Encoded bytes are emitted on every call; the buffer is reset afterwards so that
			// nothing is emitted twice.
			emitOutput(sinkBuffer.toByteArray());
			if (force)
				sinkBuffer = null;
			else
				sinkBuffer.reset();
		}
		catch (IOException e)
		{
			throw new SshException(e);
		}
	}

	public void drainInput () throws SshException
	{
		try
		{
			if (sourceBuffer == null)
				sourceBuffer = new BufferedByteInputStream();

			if (codec == null)
			{
				if (MODE_GZIP == mode)
					codec = new DeflateHeaderParser(true);
				else if (MODE_DEFLATE == mode)
					codec = flushMode ? new HeaderParser() : new DeflateHeaderParser(); // no-wrap: raw deflate
				else
					codec = new HeaderParser();
			}

			// The header must be parsed in full before any data reaches the decoder. Input that
			// does not complete it is discarded, and the body starts at the returned offset.
			if (!codec.isComplete())
			{
				// This throws when there is no pending input, because setInput must supply data
				// before the first call.
				int hdr = codec.parse(pendingInput, 0, pendingInput.length);
				if (!codec.isComplete())
				{
					pendingInput = null;
					return;
				}

				sourceBuffer.append(pendingInput, hdr, pendingInput.length - hdr);
				pendingInput = null;
			}

			if (pendingInput != null && pendingInput.length > 0)
			{
				sourceBuffer.append(pendingInput);
				pendingInput = null;
			}

			if (sourceStream == null)
			{
				sourceStream = wrapInput(sourceBuffer);
				sourceStream.setNonBlocking(true);
				sourceStream.setAutoRefill(true);
			}

			byte[] chunk = new byte[1024 * 1024]; // In 1 meg chunks
			// Decoding stops when the stream has nothing available or a read returns no bytes;
			// compact then drops the input that has been consumed.
			while (sourceStream.available() > 0)
			{
				int rc = sourceStream.read(chunk, 0, chunk.length);
				if (rc <= 0)
					break;
				emitChunk(chunk, 0, rc);
			}

			sourceBuffer.compact();
		}
		catch (IOException e)
		{
			throw new SshException(e);
		}
	}

	public void setInput (byte[] buf)
	{
		pendingInput = buf;
	}

	private void emitOutput (byte[] buffer)
	{
		if (buffer == null || buffer.length <= 0)
			return;
		if (collectingDigest)
			digest.append(buffer);
		if (listener != null)
			listener.onHeader(buffer);
	}

	private void emitChunk (byte[] buffer, int offset, int length)
	{
		if (buffer == null || buffer.length <= 0 || length <= 0)
			return;
		// The bytes are copied because the chunk buffer is reused for the next read.
		byte[] bytes = new byte[length];
		System.arraycopy(buffer, offset, bytes, 0, length);

		if (collectingDigest)
			digest.append(bytes);
		if (listener != null)
			listener.onBody(bytes);
	}

	public void onStatus (int code, String text)
	{
		if (listener != null)
			listener.onError(code, text);
	}

	public byte[] getDigest ()
	{
		return digest.toByteArray();
	}

	/**
	 * Only the bytes emitted during this call are gathered in the digest; the flag is reset even
	 * if closing fails.
	 */
	public void finishOutput ()
	{
		try
		{
			digest.clear();
			collectingDigest = true;
			closeOutput(true);
		}
		finally
		{
			collectingDigest = false;
		}
	}

	public void processInput ()
	{
		try
		{
			digest.clear();
			collectingDigest = true;
			drainInput();
		}
		finally
		{
			collectingDigest = false;
		}
	}
}

//EOF
