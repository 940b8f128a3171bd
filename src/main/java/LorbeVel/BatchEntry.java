package LorbeVel;

/**
 * An immutable holder for one batch entry. The parts array is returned as the same array that was
 * passed in, not a copy.
 */
public class BatchEntry
{
   private final PivotMode header;
   private final Column request;
   private final Column response;
   private final Expression2[] parts;
   /**
    * Identifies this entry within the batch.
    */
   private final String contentId;

   public BatchEntry(PivotMode header, Column request, Column response, Expression2[] parts, String contentId)
   {
      this.header = header;
      this.request = request;
      this.response = response;
      this.parts = parts;
      this.contentId = contentId;
   }

   public String getContentId()
   {
      return contentId;
   }

   public PivotMode getHeader()
   {
      return header;
   }

   public Column getRequest()
   {
      return request;
   }

   public Column getResponse()
   {
      return response;
   }

   public Expression2[] getParts()
   {
      return parts;
   }
}
