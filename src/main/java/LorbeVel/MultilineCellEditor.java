package LorbeVel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

/*
 *
 * Multiline cell editor.
 */
class MultilineCellEditor extends AbstractCellEditor implements TableCellEditor {
  private JPanel panel;
  private JTextField textField;
  private JButton button;
  private JPopupMenu popup;
  private JTextArea textArea;
  private String value;
  private int maxLength;
  boolean popupVisible = false;
  private boolean escapePressed;

  /**
   * The text field is read-only; editing happens in the popup text area and is committed when the
   * popup closes.
   */
  public MultilineCellEditor(int maxLength) {
    panel = new JPanel(new BorderLayout());
    textField = new BoundedTextField(maxLength);
    textField.setEditable(false);

    button = new JButton("\u25bc");
    button.addActionListener(e -> togglePopup());
    panel.add(textField, BorderLayout.CENTER);
    panel.add(button, BorderLayout.EAST);

    popup = new JPopupMenu();
    textArea = new JTextArea(5, 40); 
    textArea.setFont(textField.getFont());
    textArea.setLineWrap(true); 
    textArea.setWrapStyleWord(true);
    textArea.setName("MultilineEditor");
    JScrollPane s = new JScrollPane(textArea); 
    s.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

    popup.setLayout(new BorderLayout());
    popup.add(s, BorderLayout.CENTER);

    this.maxLength = maxLength;
    installListeners();
  }

  public void addActionListener(ActionListener listener) {
    listenerList.add(ActionListener.class, listener);
  }

  public void addFocusListener(FocusListener listener) {
    listenerList.add(FocusListener.class, listener);
  }

  private void togglePopup() {
    if (!popupVisible) {
      // The popup opens just below the panel, and its text is reset to the current value each time
      // it is shown.
      popup.show(panel, 0, panel.getHeight());
      textArea.setText(value);
      textArea.requestFocus(); 
    } else {
      popup.setVisible(false);
    }

    popupVisible = !popupVisible;
  }

  @Override
  public Component getTableCellEditorComponent(
      JTable table,
      Object value,
      boolean isSelected,
      int row,
      int column) {
    setValue(value != null ? value.toString() : null);
    popupVisible = false;
    return panel;
  }

  @Override
  public Object getCellEditorValue() {
    return getValue();
  }

  private void setValue(String value) {
    this.value = value;
    textField.setText(this.value);
  }

  public String getValue() {
    return value;
  }

  public int getMaxLength() {
    return this.maxLength;
  }

  private void installListeners() {
    textField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        togglePopup();
      }
    });

    textArea.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          escapePressed = true;
        }
      }
    });

    textArea.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        // Focus events from the popup's text area are passed on to listeners added through
        // addFocusListener.
        FocusListener[] listeners =
          listenerList.getListeners(FocusListener.class);
        if (listeners != null) {
          for (int i=0; i < listeners.length; i++) {
            listeners[i].focusGained(e);
          }
        }
      }
      public void focusLost(FocusEvent e) {
        FocusListener[] listeners =
          listenerList.getListeners(FocusListener.class);
        if (listeners != null) {
          for (int i=0; i < listeners.length; i++) {
            listeners[i].focusLost(e);
          }
        }
      }
    });

    popup.addPopupMenuListener(new PopupMenuListener() {

      public void popupMenuCanceled(PopupMenuEvent evt) {
      }

      // Escape throws away the typed text and cancels editing. Any other close, such as a click
      // outside, saves the text, stops editing and sends an action event whose command is the new
      // value.
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        if (escapePressed) {
          textArea.setText(getValue());
          cancelCellEditing();
          return;
        }

        setValue(textArea.getText());
        stopCellEditing();

        ActionListener[] listeners =
          listenerList.getListeners(ActionListener.class);
        if (listeners != null) {
          for (int i=0; i < listeners.length; i++) {
            listeners[i].actionPerformed(new ActionEvent(
              MultilineCellEditor.this, ActionEvent.ACTION_PERFORMED, getValue()));
          }
        }
      }

      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Clears the escape flag each time the popup opens, so an escape from an earlier session
        // does not cancel this one.
        escapePressed = false;
      }

    } );
  }

}
