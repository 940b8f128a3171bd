package LorbeVel;

public class Digest224 extends AbstractDigest {
  public Digest224() {
    this.bitLength = 224;
    reset();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // A fresh instance already holds the 224-bit setup; copyStateTo then overwrites it with this
    // digest's current progress.
    Digest224 result = new Digest224();
    copyStateTo(result);
    return result;
  }

  @Override
  public void reset() {
    // The parent reset runs first, and the chaining values are then set afterwards.
    super.reset();

    // Initial chaining values for the 224-bit output.
    this.state[0] = -8341449602262348382L;
    this.state[1] = 8350123849800275158L;
    this.state[2] = 2160240930085379202L;
    this.state[3] = 7466358040605728719L;
    this.state[4] = 1111592415079452072L;
    this.state[5] = 8638871050018654530L;
    this.state[6] = 4583966954114332360L;
    this.state[7] = 1230299281376055969L;
  }
}
