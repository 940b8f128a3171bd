package LorbeVel;

/**
 * Receives the data items of a custom (CUSTOM://) batch source one by one, with each item's type.
 */
interface CustomDataListener {
  void onItem(int type, String data) throws Exception;
}
