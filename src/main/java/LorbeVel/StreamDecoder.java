package LorbeVel;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes arriving in chunks into chars for a sink, carrying split multi-byte sequences
 * between calls.
 */
public final class StreamDecoder
{
   private byte[] pendingBytes;  // partial multi-byte char held across decode calls

   private CharBuffer charBuffer;

   private CharsetDecoder decoder;

   private CharWriter sink;

   private char replacementChar;

   public StreamDecoder ( String encodingName, CharWriter sink) {
      this ( 4096, encodingName, null, sink) ;
   }

   public StreamDecoder ( int bufferSize, CharWriter sink) {
      this ( bufferSize, "utf-8", null, sink) ;
   }

   public StreamDecoder ( int bufferSize, String encodingName, String substitute, CharWriter sink) {
      charBuffer = CharBuffer.allocate ( bufferSize) ;
      decoder = Charset.forName ( encodingName).newDecoder() ;

      // With no substitute, bad input raises an error; with one, the decoder replaces it with that
      // text.
      if ( TextUtil.isEmpty ( substitute)) {
         decoder.onMalformedInput ( CodingErrorAction.REPORT) ;
         decoder.onUnmappableCharacter ( CodingErrorAction.REPORT) ;
      }
      else {
         decoder.onMalformedInput ( CodingErrorAction.REPLACE) ;
         decoder.onUnmappableCharacter ( CodingErrorAction.REPLACE) ;
         decoder.replaceWith ( substitute) ;
      }
      // For UTF-8 only, the first substitute char also replaces U+FFFD in the output.
      if ( TextUtil.equalsIgnoreCase ( encodingName, "utf-8") && ! TextUtil.isEmpty ( substitute)) {
         this.replacementChar = substitute.charAt ( 0) ;
      }
      decoder.reset() ;

      this.sink = sink;
   }

   public void decode ( byte[] source, int offset, int length) throws Exception {
      try {
         ByteBuffer input = null;
         if ( pendingBytes != null) {
            // Leftover bytes from the last call go first, so a sequence split across chunks
            // decodes whole.
            input = ByteBuffer.allocate ( pendingBytes.length + length) ;
            input.put ( pendingBytes) ;
            input.put ( source, offset, length) ;
            input.rewind() ;
         }
         else {
            input = ByteBuffer.wrap ( source, offset, length) ;
         }

         while ( true) {
            charBuffer.clear() ;

            // endOfInput is false so an incomplete trailing sequence stays in input rather than
            // failing.
            CoderResult result = decoder.decode ( input, charBuffer, false) ;
            if ( result.isError()) {
               result.throwException() ;
            }

            drainCharBuffer() ;
            // Overflow means the char buffer filled; it was drained, so loop to decode more.
            if ( result.isUnderflow()) {
               break;
            }
         }

         // Preserve any pending bytes
         input.compact() ;
         // After compact then flip, only undecoded bytes remain; they become the pending bytes for
         // the next call.
         input.flip() ;
         if ( input.remaining() > 0) {
            pendingBytes = new byte[input.remaining()] ;
            input.get ( pendingBytes) ;
         }
         else {
            pendingBytes = null;
         }
      }
      catch ( CharacterCodingException e) {
         throw new ConnectorException ( "TextDecoder", "Unable to translate bytes from specified code page using encoding " + decoder.charset().name(), e) ;
      }
   }

   public void finish ( boolean flushPending) throws Exception {
      charBuffer.clear() ;

      try {
         // When true, leftover partial bytes are dropped unchanged; either way the decoder is
         // reset for reuse.
         if ( flushPending) {
            pendingBytes = null;
         }
         else {
            ByteBuffer input = null;
            if ( pendingBytes != null) {
               input = ByteBuffer.wrap ( pendingBytes) ;
            }
            else {
               input = ByteBuffer.allocate ( 0) ;
            }

            // endOfInput is true, so leftover bytes that form no whole char now raise an error.
            CoderResult result = decoder.decode ( input, charBuffer, true) ;
            if ( ! result.isUnderflow()) {
               result.throwException() ;
            }

            drainCharBuffer() ;
            pendingBytes = null;
            charBuffer.clear() ;

            result = decoder.flush ( charBuffer) ;
            if ( ! result.isUnderflow()) {
               result.throwException() ;
            }

            drainCharBuffer() ;
         }
         decoder.reset() ;
      }
      catch ( CharacterCodingException e) {
         throw new ConnectorException ( "TextDecoder", "Unable to translate bytes from specified code page using encoding " + decoder.charset().name(), e) ;
      }
   }

   private boolean hasReplacementChar() {
      return replacementChar !=  ( char) 0;
   }

   private void drainCharBuffer() throws Exception {
      charBuffer.flip() ;
      if ( sink != null && charBuffer.remaining() > 0) {
         char[] array = charBuffer.array() ;
         int offset = charBuffer.arrayOffset() ;
         int length = charBuffer.remaining() ;
         int offsetIndex = 0;
         // Runs only when a replacement char is set.
         while ( hasReplacementChar() && offsetIndex < length) {
            if ( array[offsetIndex + offset] == 65533) {
               array[offsetIndex + offset] = replacementChar;
            }
            offsetIndex++ ;
         }
         sink.write ( array, offset, length) ;
      }
      charBuffer.clear() ;
   }
}
