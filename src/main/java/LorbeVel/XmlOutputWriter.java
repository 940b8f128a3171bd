package LorbeVel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * XmlOutputWriter parses XML from a stream, a file or a buffer and writes
 * the output to a stream, a file or a capture buffer.
 */
class XmlOutputWriter extends AlgorithmUrlMapper 
{

  // Token buffers and input stream
  private TextBuffer3 fileBuffer;
  private TextBuffer3 nameBuffer;
  private TextBuffer3 outputFiles;
  private TextBuffer3 resultBuffer;
  private TextBuffer3 outputBuffer;
  
  // Parser state
  private int rowIndex;
  private boolean writing;
  private boolean captureOutput;
  private boolean appendEnabled;
  private boolean overwrite;
  
  // I/O
  private long charCount;
  private MapperOutputListener listener;
  
  protected InputStream inputStream = null;
  protected OutputStream outputStream = null;
  private OutputStream fileWriter = null;
  private OutputStream tempStream = null;
  
  /**
   * Creates a new instance.
   * 
   * @param params
   * @param user an optional state object or null
   */
  public XmlOutputWriter(Object params, Object user) 
  {
    super(params, user);
    this.fileBuffer = new TextBuffer3();
    this.nameBuffer = new TextBuffer3();
    this.outputFiles = new TextBuffer3();
    this.resultBuffer = new TextBuffer3();
    this.outputBuffer = new TextBuffer3();
    try {
      reset();
    } catch (SshException ex) {
      // ignore
    }
  }
  
  /**
   * Sets the InputStream to parse.
   * 
   * @param in InputStream to parse
   */
  public void setInputStream(InputStream in) throws SshException 
  {

    this.inputStream = in;
    // done
  }
  
  private void parseStream(InputStream in) 
  {
    int read;
    
    try {
      InputStreamReader reader = 
        new InputStreamReader(in, getEncoding());
      char[] buf = new char[4096];
      while ((read = reader.read(buf, 0, buf.length)) > 0) {
        String data = new String(buf, 0, read);
        writeToFile(data, false);
        parseCharBuffer(buf, read, false);
      }
      writeToFile("", true);
      parseCharBuffer(buf, 0, true);
    } catch (IOException ex) {
      throw 
        new SshException(
          ex, 
          305, 
          SshException.describe(ex));
    }
  }
  
  /**
   * Retrieves the string with the results.
   * 
   * @return results on success or empty string
   */
  public String getResult() 
  {
    return this.resultBuffer.getValue();
  }
  
  /**
   * Returns the flag that determines whether to overwrite files.
   * 
   * @return overwrite flag
   */
  public boolean isOverwrite() 
  {
    return this.overwrite;
  }
  
  /**
   * Add file path to the buffer.
   * 
   * @param fileName the file path to add to the buffer.
   */
  public void addNameFile(String fileName) 
  {
    this.nameBuffer.setValue(fileName);
  }
  
  /**
   * Adds string with the result to the buffer.
   * 
   * @param result
   */
  public void addResult(String result) 
  {
    this.resultBuffer.setValue(result);
  }
  
  /**
   * Add file path to the buffer.
   * 
   * @param fileOut
   */
  public void addOutput(String fileOut) 
  {
    this.outputFiles.setValue(fileOut);
  }
  
  /**
   * Sets the new value of the row index.
   * 
   * @param index
   */
  public void setRowIndex(int index) 
  {
    this.rowIndex = index;
  }
  
  /**
   * Sets Capture flag.
   * 
   * @param flag new flag value
   */
  public void setCaptureOutput(boolean flag) 
  {
    this.captureOutput = flag;
  }
  
  /**
   * Sets append flag.
   * 
   * @param flag new flag value
   */
  public void setAppendEnabled(boolean flag) 
  {
    this.appendEnabled = flag;
  }
  
  /**
   * Sets overwrite flag.
   * 
   * @param flag new flag value
   */
  public void setOverwrite(boolean flag) 
  {
    this.overwrite = flag;
  }
  
  /**
   * Adds a listener. 
   * 
   * @param value a reference to a MapperOutputListener interface.
   */
  public void setListener(MapperOutputListener value) 
  {
    this.listener = value;
  }
  
  /**
   * Writes the given XML text to the target file and parses it.
   * 
   * @param file the XML text.
   * @param flush <code>true</code> if this is the last part of the document
   */
  public void writeFile(String file, boolean flush) 
  {
    // Parse file
    writeToFile(file, flush);
    parseChars(file, lengthOf(file), flush);
  }
  
  /**
   * Parses the pending input: the input stream, the stream listener,
   * the file or the result buffer.
   */
  public void flushPending() 
  {

    // Stream data pending ?
    if (inputStream != null) {
      int num = -1;
      
      // Get number of pending bytes
      try {
        num = inputStream.available();
      } catch (IOException ex) {
        // ignore
      }
      if (num > 0) {
        parseStream(inputStream);
        return;
      }
    }
    
    // Flush stream listener ?
    StreamListener l = getStreamListener();
    if (l != null && l.hasInput() && !l.isInputClosed()) {
      processNext();   
    } else if (fileBuffer.length() > 0) {
      parseFile(fileBuffer.getValue());
    } else if (nameBuffer.length() > 0) {
      parseFile(nameBuffer.getValue());
    } else if (resultBuffer.length() > 0) {
      parseChars(resultBuffer.getValue(), resultBuffer.length(), true);
    }
  }
  
  /**
   * Reset this object.
   */
  @Override
  public void reset()
  {
    super.reset();
    
    // Init misc
    setElementEvents(true);
    setTextEvents(true);
    setCommentEvents(false);
    setEntityEvents(true);
    this.rowIndex = -1;
    this.writing = true;
    this.captureOutput = false;
    this.charCount = 0;
    this.listener = null;
    this.currentNode = null;
    
    // Done
    return;
  }
  
  private void parseChars(String data, int count, boolean last) 
  {    
    char[] buf = new char[data.length()];
    data.getChars(0, data.length(), buf, 0);
    parseCharBuffer(buf, count, last);
  }
  
  private void parseFile(String fileName) throws SshException
  {
    BufferedReader reader = null;
    int read;
    
    try {
      reader = CommonUtil.openReader(new BufferedInputStream(new FileInputStream(fileName)), getEncoding());
      char[] buf = new char[10000];
      while ((read = reader.read(buf, 0, buf.length)) > 0) {
        parseCharBuffer(buf, read, false);
        processPending();
      }
      parseCharBuffer(buf, 0, true);
    } catch (IOException ex) {
      throw
        new SshException(
          ex, 
          303, 
          "Could not parse XML file: " 
          + SshException.describe(ex));
    } finally {
      if (reader != null)
        try {
          reader.close();
        } catch (IOException ex) {
          // ignore
        }
    }
  }
  
  // Fetch data from the StreamListener, write it to the file and parse it
  private void processNext()
  {
    String data;
    StreamListener l = getStreamListener();
    
    if (l == null)
      return;
    boolean[] done = new boolean[2];
    done[0] = false;
    while (!done[0]) {
      l.setInputData("");
      l.transfer(-1, 1, done);
      data = l.getInputData();
      writeToFile(data, false);
      parseChars(data, lengthOf(data), false);
    }
    l.setInputClosed(true);
    writeToFile("", true);
    parseChars("", 0, true);
  }
  
  // Write the characters to the file named in the file or name buffer,
  // or to the result buffer when no file name is set
  private void writeToFile(String data, boolean flush) 
  {
    if (!(this.appendEnabled || this.fileBuffer.length() > 0))
      return;
    
    String fileName;
    if (this.fileBuffer.length() > 0) 
      fileName = this.fileBuffer.getValue();
    else 
      fileName = this.nameBuffer.getValue();
    if (lengthOf(fileName) > 0) {
      try {
        if (tempStream == null) 
          tempStream = new FileOutputStream(fileName);
        tempStream.write(StringUtil.toBytes(data));
        tempStream.flush();
        if (flush && tempStream != null) {
          try { tempStream.close(); } catch (Exception ex) {} 
          tempStream = null;
        }
      } catch (Exception ex) {
        try { tempStream.close(); } catch (Exception ex2) {} 
        tempStream = null;
        throw
          new SshException
            (607,
             formatMessage("Failed to write XML to file \"{0}\": {1}.", 
               fileName,
               SshException.describe(ex)));
      }            
    } else {
      this.resultBuffer.append(data);
    }
    
    // Done
    return;
  }
  
  // Parser event callbacks
  @Override
  public void elementStarted(String elementName) 
      {
        // Propagate event
        dispatchEvent(0, getCurrentPath(), elementName, null, null);
      }
  @Override
  public void prefixStarted(String startText, String elementName) {}
  @Override
  public void prefixEnded(String elementEndText) {}
  @Override
  public void textRead(String elementText) 
      {
        // Propagate event
        dispatchEvent(4, getCurrentPath(), elementText, null, null);
      }
  @Override
  public void contentRead(String name, StringBuffer content) {}
  @Override
  public void attributeRead(
    String textName, String colonName, String colName, boolean numberRead) 
  {
    // Propagate event
    dispatchEvent(1, getCurrentPath(), textName, colonName, colName);
  }
  @Override
  public void fieldRead(
    String textName, String colName, String dataType, boolean optional) 
  {
    // Propagate event
    dispatchEvent(2, getCurrentPath(), textName, colName, dataType);
  }
  @Override
  public void elementEnded(String elementName) 
      {
        // Propagate event
        dispatchEvent(5, getCurrentPath(), elementName, null, null);
      }
  @Override
  public void commentRead(String elementText) 
      {
        // Propagate event
        dispatchEvent(3, getCurrentPath(), elementText, null, null);
      }
  @Override
  public void instructionRead(String elementEndText, String closeText) 
  {
    // Propagate event
    dispatchEvent(6, getCurrentPath(), elementEndText, closeText, null);
  }
  @Override
  public void cdataRead(String startText) 
      {
        // Propagate event
        dispatchEvent(7, getCurrentPath(), startText, null, null);
      }
  @Override
  public void messageRead(int code, String message) {}
  
  // End of parser event callbacks
  
  protected void dispatchEvent(int code, String message, String dumpData, String date, String type) 
  {  
    handleEvent(code, message, dumpData, date, type);
  }
  
  // Handle new XML data
  protected void handleEvent(int code, String message, String dumpData, String date, String type) 
  {
    handleOutput(code, message);
  }
  
  // Parses the decoded characters and fires the XML events
  protected void parseCharBuffer(char[] buf, int count, boolean flush) 
  {
    int off = 0;
    
    // Strip possible byte order mark
    if ((this.charCount == 0) && (count > 0) && (buf[off] == '\ufeff')) {
      off++;
      count--;
    }
    
    // Update number of characters processed during parsing
    this.charCount+= count;
    
    // Parse XML
    parse(buf, off, count);
    if (flush)
      endDocument();
    
    // Done
    return;
  }
  
  protected void handleOutput(int code, String str) 
  {
    writeOutput(str);
  }
  
  // Report end of document
  protected void endDocument() 
  {
    super.finishParsing();
    
    // Reset output stream
    resetFileWriter();
    StreamListener l = getStreamListener();

    if (l != null && l.hasOutput() && l.isOutputOpen()) {
      boolean[] sync = new boolean[2];
      sync[0] = true;
      l.setOutputData("");
      l.transfer(-1, 2, sync);
      l.setOutputOpen(false);
    }
    if (this.listener != null)
      this.listener.onDocumentEnd(this.rowIndex);
    
    // Done
    return;
  }
  
  // Resets the file writer including the char counter
  protected void resetFileWriter() 
  {
    if (this.fileWriter != null) {
      try { 
        fileWriter.close();
      } catch (Exception ignored) {}
      this.fileWriter = null;
    }
    this.charCount = 0;
  }
  
  // Writes an XML segment to the output stream, the stream listener, the output file
  // or the capture buffer, and notifies the listener.
  protected void writeOutput(String str) 
  {
    
    if (this.writing) {
       
      // Write to the output stream if one is set
      if (this.outputStream != null) {
        try {
          outputStream.write(StringUtil.toBytes(str));
          outputStream.flush();
        } catch (Exception ex) {
          throw
            new SshException
              (607, 
               formatText("Failed to write XML to output stream \"{0}\".", 
                  SshException.describe(ex)));
        }
        
        // Write to Capture Buffer if applicable
        if (this.captureOutput)
          this.outputBuffer.append(str);
      } else {
        // Write to stream listener if applicable
        StreamListener l = getStreamListener();
  
        if (l != null && l.hasOutput() && l.isOutputOpen()) {
          boolean[] sync = new boolean[2];
          sync[0] = false;
          l.setOutputData(str);
          l.transfer(-1, 2, sync);
        }
        
        // Write data to file if necessary or write to Capture Buffer
        if (this.outputFiles.length() > 0) {
          if (fileWriter == null && !isOverwrite() && (new File(this.outputFiles.getValue())).exists())
            throw new SshException(111, 
               "OutputFile already exists and Overwrite is False.");
          try {
            if (fileWriter == null)
              fileWriter = new FileOutputStream(this.outputFiles.getValue());
            fileWriter.write(StringUtil.toBytes(str));
            fileWriter.flush();
          } catch (Exception ex) {
            resetFileWriter();
            throw
              new SshException
                (607, 
                 formatMessage("Failed to write XML to file \"{0}\": {1}.", 
                   this.outputFiles.getValue(), 
                   SshException.describe(ex)));
          }
          
          // Write to Capture Buffer if applicable
          if (this.captureOutput)
            this.outputBuffer.append(str);
        } else {
          this.outputBuffer.append(str);
        }
      }
    }
    
    // Propagate event to listeners
    if (this.listener != null)
      this.listener.onOutput(this.rowIndex, str);
    
    // Done
    return;
  }
  
}
