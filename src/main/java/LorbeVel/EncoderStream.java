package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.FinishableOutputStream;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.LZMA2Options;

/**
 * Raw LZMA2 compression (the 7z LZMA2 coder's data) on the xz library, with the dictionary size of
 * a CompressionEncoder, which counts the bytes taken.
 */
class EncoderStream extends OutputStream {
	private final FinishableOutputStream out;
	private final CompressionEncoder encoder;

	EncoderStream(OutputStream sink, CompressionEncoder encoder) throws IOException {
		this.encoder = encoder;
		LZMA2Options options = new LZMA2Options();
		options.setDictSize(encoder.getDictionarySize());
		this.out = options.getOutputStream(new FinishableWrapperOutputStream(sink));
	}

	@Override
	public void write(int b) throws IOException {
		this.out.write(b);
		this.encoder.addProcessed(1);
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException {
		this.out.write(data, offset, length);
		this.encoder.addProcessed(length);
	}

	/** Writes the end of the LZMA2 data; the sink stays open. */
	public void finish() throws IOException {
		this.out.finish();
	}
}
