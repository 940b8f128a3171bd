package LorbeVel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A byte buffer kept in memory, in a temp file under tempDir, or in a read-only existing file. The
 * inMemory and usesTempFile flags pick the branch each method takes.
 */
class TempFileBuffer {

	/**
	 * In-memory storage used when no temp directory is set.
	 */
	private ByteBuilder memoryBuffer = new ByteBuilder();
	private boolean inMemory = true;
	private TextBuffer3 tempDir = new TextBuffer3();
	private TextBuffer3 tempPrefix = new TextBuffer3();
	private TextBuffer3 tempFileName = new TextBuffer3();
	private RandomAccessFile file = null;
	/**
	 * The read cursor is used only in memory mode. File modes use the file pointer instead.
	 */
	private long position = 0;
	private boolean usesTempFile = false;

	/**
	 * Creates a temporary memorybuffer which checks if the tempDir is available.
	 * 
	 * @param tempDirectory
	 * @throws IOException
	 */
	public TempFileBuffer(String tempDirectory, String tempPrefix) throws IOException {
		this.tempDir.setText( tempDirectory );
		this.tempPrefix.setText( tempPrefix );
		initStorage();
	}

	/**
	 * Creates a file buffer using randomAccessFile.
	 * 
	 * @param filePath
	 * @throws FileNotFoundException
	 */
	public TempFileBuffer(String filePath) throws FileNotFoundException {
		// Read-only mode over an existing file. usesTempFile stays false, so dispose never deletes
		// this file.
		inMemory = false;
		usesTempFile = false;
		file = new RandomAccessFile (filePath, "r");
	}

	/**
	 * Resets the position for both conditions - inMemory or file.
	 * 
	 * @throws IOException
	 */
	public void rewind() throws IOException {
		// Seeking the file keeps both modes consistent, so reads start again from byte 0.
		position = 0;
		if (file != null) {
			file.seek( 0 );
		}
	}

	/**
	 * Resets the length of the file or memory buffer to 0.
	 * 
	 * @throws IOException
	 */
	public void reset() throws IOException {
		if ( inMemory ) {
			memoryBuffer.clear();
			position = 0;
		} else if ( usesTempFile ) {
			if ( file != null )
				file.setLength( 0 );
		} else {
			// In the read-only file mode, reset closes the file and calls initStorage. That
			// switches the buffer to memory or temp-file storage, depending on tempDir.
			if ( file != null ) {
				try {
					file.close();
					file = null;
				} catch ( Exception e ) {
					// Ignored
				}
			}

			initStorage();
		}
	}

	/**
	 * Closes and disposes this instance. Removes any temporary files.
	 */
	public void dispose() {
		memoryBuffer.clear();
		position = 0;
		if ( file != null ) {
			try {
				file.close();
				// Only files created by initStorage are deleted. The file opened by the path
				// constructor is left alone.
				if ( usesTempFile )
					new File( tempFileName.getText() ).delete();
			} catch ( IOException e ) {
				//Ignored
			}
		}
	}

	/**
	 * Checks if the buffer has any data.
	 */
	public boolean isEmpty() {
		if ( inMemory )
			return memoryBuffer.size() == 0;

		if ( file != null ) {
			if ( usesTempFile ) {
				try {
					return ( file.length() == 0 );
				} catch ( IOException e ) {
					return true;
				}
			}

			// A read-only file is reported as non-empty without checking its length.
			return false;
		}

		return true;

	}

	/**
	 * Copies the contents of this buffer to another buffer.
	 * 
	 * @param buffer
	 * @throws IOException
	 */
	public void copyTo(ByteBuilder buffer) throws IOException {
		// Rewinds first, so the copy always starts at the beginning no matter where earlier reads
		// stopped.
		this.rewind();

		InputStream input = getInputStream();
		int count;
		byte [] bytebuffer = new byte[4096];

		while( true ){
			count = input.read(bytebuffer);
			if( count > 0 ) {
				buffer.appendRange(bytebuffer, 0, count);
			} else {
				break;
			}
		}
	}

	/**
	 * Copies the input buffer into this buffer.
	 * 
	 * @param buffer
	 * @throws IOException
	 */
	public void writeBytes(byte [] buffer, int start, int end) throws IOException {
		// Replaces the contents rather than appending. Use appendBytes to add to existing data.
		this.reset();
		// The third argument goes through OutputStream.write as a length, although this method's
		// parameter is named end.
		getOutputStream().write(buffer,start,end);
	}

	/**
	 * Copies the input buffer into this buffer.
	 * 
	 * @param buffer
	 * @throws IOException
	 */
	public void writeBytes(byte [] buffer) throws IOException {
		writeBytes(buffer, 0, buffer.length);
	}

	/**
	 * Copies the input byte into this buffer.
	 * 
	 * @param input
	 * @throws IOException
	 */
	public void writeByte(int input) throws IOException {
		if ( inMemory ) {
			memoryBuffer.append(input, 1);
		} else {
			file.write( input );
		}
	}

	/**
	 * Appends bytes to this buffer.
	 * 
	 * @param buffer
	 * @throws IOException
	 */
	public void appendBytes(byte [] buffer, int start, int end) throws IOException {
		if ( inMemory ) {
			// In memory mode the third argument is a count, so the exclusive end index is start +
			// end.
			memoryBuffer.appendRange(buffer, start, start + end);
		} else {
			file.write( buffer, start, end );
		}
	}

	/**
	 * Reads one byte from the buffer.
	 * 
	 * @throws IOException
	 */
	public int readByte() throws IOException {
		int result = -1;
		if ( inMemory ) {
			if ( position < memoryBuffer.size() ) {
				result = ((int)memoryBuffer.byteAt((int)position) & 0xff);
				position ++;
			} else
				result = -1;
		} else {
			if ( file != null ) {
				result = file.read();
			}
		}
		return result;
	}

	/**
	 * Reads from the buffer.
	 * 
	 * @param buffer
	 * @param start
	 * @param len
	 * @throws IOException
	 */
	public int readBytes(byte [] buffer, int start, int len) throws IOException {
		if ( inMemory ) {
			// Reads copy at most len bytes. Once position reaches size, the result is -1 (end of
			// stream), as InputStream expects.
			int available = (int)(memoryBuffer.size() - position);
			if ( available <= 0)
				return -1;
			else if (available > len) {
				System.arraycopy(memoryBuffer.getBytes(), (int)position, buffer, start, len);
				position = position + len;
				return len;
			} else {
				System.arraycopy(memoryBuffer.getBytes(), (int)position, buffer, start, available);
				position = position + available;
				return available;
			}
		} else {
			if ( file != null ) {
				return file.read(buffer, start, len);
			}
		}

		return 0;
	}

	/**
	 * Returns the length of the buffered data.
	 * 
	 * @return long
	 */
	public long length() {
		if ( inMemory ){
			return memoryBuffer.size();
		} else {
			if ( file != null ) {
				try {
					return file.length();
				} catch(IOException e) {
					// Ignored
				}
			}
		}
		return 0;
	}

	/**
	 * Sets up memory or temp file storage depending on the temp directory.
	 * 
	 * @throws IOException
	 */
	private void initStorage() throws IOException
	{
		// An empty tempDir means data stays in memory. Otherwise a temp file is created in that
		// directory with the suffix "as4temp".
		if (tempDir.length() == 0) {
			inMemory = true;
		} else {
			inMemory = false;
			usesTempFile = true;
			// If there is no temp file prefix use a generated identifier
			if(tempPrefix.length() == 0) {
				tempPrefix.setText( StringUtils.generateId() );
				// This name is overwritten right after, by the absolute path of the created file.
				tempFileName.setText( tempPrefix.toString() );
			}
			File tempFile = File.createTempFile( tempPrefix.toString(), "as4temp", new File( tempDir.toString() ) );
			file = new RandomAccessFile( tempFile, "rw" );
			tempFileName.setText( tempFile.getAbsolutePath() );
		}
	}

	/**
	 * Sets the temp directory.
	 * 
	 * @param directory
	 */
	public void setTempDirectory(String directory) {
		tempDir.setText( directory );
	}

	/**
	 * Provides an output stream.
	 */
	public OutputStream getOutputStream() {
		return new BufferOutputStream(this);
	}

	/**
	 * Provides an input stream.
	 */
	public InputStream getInputStream() {
		return new BufferInputStream(this);
	}

	/**
	 * Reports this object's position.
	 */
	public long getPosition() throws IOException {
		if ( inMemory ) {
			return position;
		} else {
			if ( file != null ) {
				return file.getFilePointer();
			}
		}

		return 0;
	}

	/**
	 * Write to the buffer.
	 */
	class BufferOutputStream extends OutputStream {
		private TempFileBuffer owner;	

		/**
		 * Creates an output stream.
		 */
		public BufferOutputStream(TempFileBuffer buffer) {
			this.owner = buffer;
		}

		/**
		 * Writes to the buffer.
		 */
		@Override
		public void write(int input) throws IOException {
			owner.writeByte( input );
		}

		/**
		 * Writes to the buffer.
		 */
		@Override
		public void write(byte[] buffer, int start, int len) throws IOException {
			owner.appendBytes( buffer, start, len );
		}
	}

	/**
	 * Reads from the buffer.
	 */
	class BufferInputStream extends InputStream {
		private TempFileBuffer owner;

		public BufferInputStream(TempFileBuffer buffer) {
			this.owner = buffer;
		}

		@Override
		public int read() throws IOException {
			return owner.readByte();
		}

		@Override
		public int available() throws IOException {
			// Narrowed to int, so a file of 2 GB or more beyond the position overflows this value.
			return (int)(owner.length() - owner.getPosition());
		}

		@Override
		public int read(byte[] buffer, int start, int len) throws IOException {
			return owner.readBytes( buffer, start, len );
		}
	}
}
