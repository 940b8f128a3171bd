package LorbeVel;

/**
 * A 7z coder: its method id and numbers of input and output streams. A coder entry of a folder
 * keeps the method's descriptor (forId) in info; a descriptor is its own info.
 */
class Item {
  long id;
  int inputCount = 1;
  int outputCount = 1;
  Item info;

  Item(long id, int inputCount, int outputCount) {
    this.id = id;
    this.inputCount = inputCount;
    this.outputCount = outputCount;
    this.info = this;
  }

  /**
   * The descriptor of a known 7z method id (copy, delta, BCJ x86, LZMA, LZMA2, PPMd, deflate, bzip2,
   * 7zAES), or null.
   */
  static Item forId(long id) {
    if (id == 0L || id == 3L || id == 33L || id == 0x30101L || id == 0x3030103L || id == 0x30401L || id == 0x40108L
        || id == 0x40202L || id == 0x6F10701L) {
      return new Item(id, 1, 1);
    }
    return null;
  }
}
