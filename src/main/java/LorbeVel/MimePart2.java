package LorbeVel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class models the information for a mime type entity. Child entities
 * can be added to an instance, which allows definition of hierarchical mime.
 */
public class MimePart2 extends BaseAttribute {
   private static final byte[] DEFAULT_CONTENT = new byte[0];

   /**
    * Defaults describe an X12 EDI part until the setters replace them.
    */
   private     byte[] content = DEFAULT_CONTENT;
   private     String contentType = "application/edi-x12";
   private     String filePath = "";
   private     String fileName = "rfc1767.edi";
   private     String location = "";
   /**
    * charset is only set as a side effect of setContentType.
    */
   private     String charset = null;
   private     String boundary = null;
   private     String contentLocation = "";
   private     boolean active = true;
   private     String comment = "";
   private     InputStream inputStream = null;
   private     OutputStream outputStream = null;
   private     boolean pending = false;

   /**
    * Holds child parts added through addPart, in insertion order.
    */
   protected Vector parts = new Vector();

   /**
    * Constructor method
    */
   public
      MimePart2()
   {
   }


   /**
    * Set the content of this mime type entity.
    *
    * @param content the content of this mime type.
    */
   public void
      setContent(
      byte[] content
   )
   {
      // Every setter except setComment marks the part active again, even after setActive(false).
      this.setActive( true );
      this.content = content;
   }


   /**
    * Set the content type of this mime type entity.
    *
    * @param contentType the content type of this mime type.
    */
   public void
      setContentType(
      String contentType
   )
   {
      this.setActive( true );
      this.contentType = contentType;

      // Only the charset parameter is picked up. If several are present the last one wins. If none
      // is present, the charset set earlier is kept.
      Vector params = ContentTypeParams.parse( contentType );

      for ( int i = 0; i < params.size(); i++ )
      {
         ContentTypeParams p = (ContentTypeParams) params.elementAt( i );

         if ( p.matches( "charset" ) )
         {
            this.charset = p.getValue();
         }
      }
   }


   /**
    * @return the comment for this mime type entity.
    */
   public String
      getComment()
   {
      return this.comment;
   }


   /**
    * @param comment the comment for this mime type entity.
    */
   public void
      setComment(
      String comment
   )
   {
      this.comment = comment;
   }


   /**
    * @return the content location for this mime type entity.
    */
   public String
      getContentLocation()
   {
      return this.contentLocation;
   }


   /**
    * @param contentLocation the content location for this mime type entity.
    */
   public void
      setContentLocation(
      String contentLocation
   )
   {
      this.setActive( true );
      this.contentLocation = contentLocation;
   }


   /**
    * Set the file path and the file name from a fully qualified path.
    *
    * @param filePath the full file path.
    */
   public void
      setFilePathAndName(
      String filePath
   )
   {
      this.setActive( true );
      this.filePath = filePath;

      // set the file name based on the full path name.
      this.setFileName( new File( filePath ).getName() );
   }


   /**
    * @param filePath set the file path for this mime type entity
    */
   public void
      setFilePath(
      String filePath
   )
   {
      this.setActive( true );
      this.filePath = filePath;
   }


   /**
    * Set the location for this mime type entity
    *
    * @param location the location for this mime type entity
    */
   public void
      setLocation(
      String location
   )
   {
      this.setActive( true );
      this.location = location;
   }


   /**
    * @return the output stream for this mime type entity.
    */
   public OutputStream
      getOutputStream()
   {
      return this.outputStream;
   }


   /**
    * @return the file name associated with this mime type.
    */
   public String
      getFileName()
   {
      return this.fileName;
   }


   /**
    * Set the file name associated with this mime type entity.
    * Surrounding double quotes are removed.
    *
    * @param fileName the file name.
    */
   public void
      setFileName(
      String fileName
   )
   {
      this.setActive( true );

      // Null or empty input leaves the previous file name in place, though the part is still
      // marked active.
      if ( fileName == null || fileName.equals( "" ) )
         return ;

      String buff = fileName;
      int pos = 0;
      int endPos = buff.length();

      // Leading and trailing quotes are stripped, however many there are; for example
      // "\"\"x.edi\"" gives "x.edi".
      while ( ( pos < buff.length() ) && ( buff.charAt( pos ) == '"' ) )
         pos++;

      // The bound endPos > pos stops a name made only of quotes from underflowing, so such a name
      // becomes "".
      while ( endPos > pos && buff.charAt( endPos - 1 ) == '"' )
         endPos -- ;

      this.fileName = buff.substring( pos, endPos );
   }


   /**
    * @return the character set associated with this mime type entity.
    */
   @Override
   public String
      getCharset()
   {
      return this.charset;
   }


   /**
    * @return the mime type entity boundary string.
    */
   public String
      getBoundary()
   {
      return this.boundary;
   }


   /**
    * Set the boundary string.
    *
    * @param boundary the boundary.
    */
   public void
      setBoundary(
      String boundary
   )
   {
      this.setActive( true );
      this.boundary = boundary;
   }


   /**
    * Adds a single (child) mime entity to this mime entity.
    *
    * @param typedProperty the child mime entity.
    */
   public void
      addPart(
      TypedProperty typedProperty
   )
   {
      this.setActive( true );

      this.parts.add( typedProperty );
   }


   /**
    * Set this mime entity active or inactive.
    *
    * @param active if true this mime entity is active.
    */
   public void
      setActive(
      boolean active
   )
   {
      this.active = active;
   }


   /**
    * @return true if this mime entity is active, false otherwise.
    */
   public boolean
      isActive()
   {
      return this.active;
   }
}
