package LorbeVel;

/**
 * Receives lifecycle callbacks for an operation, from start through retry, cancel or failure to
 * completion and close.
 */
interface ResponseHandler2 {
   void onStart(Segment operationImpl);
   void onSuccess(Segment parent);
   void onFailure(Segment operationImpl);
   void onCancel(Segment segment);
   void onRetry(Segment sh);
   void onComplete(Segment operation);
   void onMessage(String message);
   void onClose();
   void onHeader(Segment operation);
   void onWarning(String message);
   void onProgress(Segment operation);
   void onEvent(FormatHandler handler, String source);
}
