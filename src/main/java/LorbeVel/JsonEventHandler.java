package LorbeVel;

/**
 * Receives the events of a JSON document as JsonSource reads it: the start and end of the
 * document, the start and end of each named value (element), the text of a value, and errors.
 * Directives and comments come from lenient input only.
 */
interface JsonEventHandler {
  void onStartDocument();

  void onEndDocument();

  void onStartElement(String key);

  void onEndElement(String key);

  void onText(String text);

  void onError(int code, String message);

  void onDirective(String name);

  void onComment(String text);
}
