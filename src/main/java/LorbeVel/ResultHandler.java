package LorbeVel;

/**
 * Callback interface for results. Each method receives one kind of event: status, record, warning,
 * detail, extra or data block.
 */
public interface ResultHandler extends ProgressListener2 {
  void onStatus(int code,
                String message);

  void onNamedStatus(String id,
                     int code,
                     String message);

  void onRecord(String key,
                String value_arg,
                boolean inline_arg,
                long size,
                String mimeType_arg,
                boolean keyVal_arg);

  void onWarning(int code,
                 String message);

  void onDetail(int code,
                String message,
                String cident);

  void onQualifiedStatus(int statusCode,
                         String message,
                         String msgSignature,
                         String namingContext);

  void onExtra(int code,
               String extraType,
               String extra);

  /**
   * Passes one block of rows. The trailing arrays carry per-block data, as named.
   */
  void onBlock(int countRec,
               String format,
               String idents,
               long blob,
               int nulls,
               byte[] rowcnt,
               boolean[] anyNulls);
}
