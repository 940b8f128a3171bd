package LorbeVel;

import javax.swing.JPasswordField;

class MaskedPasswordField extends JPasswordField {

  public int columns;

  public MaskedPasswordField(int columns) {

    this.columns = columns;
  }

  @Override
  public void updateUI() {

    // Applied after super.updateUI, so '*' stays the echo character whatever the look and feel
    // installs.
    super.updateUI();
    setEchoChar('*');
  }
}
