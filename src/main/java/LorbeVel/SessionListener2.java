package LorbeVel;

public interface SessionListener2 {

  /**
   * Both callbacks receive the same kind of config object.
   */
  public void onOpen(ConfigSession config) throws ODataException;
  public void onClose(ConfigSession config) throws ODataException;
}
