package LorbeVel;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that holds at most maxLength characters (no limit when maxLength is 0 or less):
 * text inserted beyond the limit is cut off.
 */
class BoundedTextField extends JTextField {

  public BoundedTextField(int maxLength) {
    setDocument(new PlainDocument() {
      @Override
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str != null && maxLength > 0) {
          int room = maxLength - getLength();
          if (room <= 0) {
            return;
          }
          if (str.length() > room) {
            str = str.substring(0, room);
          }
        }
        super.insertString(offs, str, a);
      }
    });
  }
}
