package LorbeVel;

class NamedList
{
  public String name = "";
  public int count = 0;
  public String[] items = new String[0];

  /**
   * count follows the length of the given array, which is stored without copying. A null array
   * throws.
   */
  NamedList(String nm, String[] docs) {
    this.name = nm;
    this.count = docs.length;
    this.items = docs;
  }
}
