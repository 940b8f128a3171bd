package LorbeVel;

import java.util.Vector;

/**
 * SET of attribute type/value items, kept in decode order.
 */
class FieldList
  {
  public Vector<AttributeTypeAndValue> items = new Vector<AttributeTypeAndValue>();

  public void readFrom(DerReader decoder)
      {
      decoder.enterSet();
      while (decoder.hasMore())
        {
        AttributeTypeAndValue item = new AttributeTypeAndValue();
        item.decode(decoder);
        items.add(item);
        }
      decoder.exitSet();
      }

  /**
   * Items are written in list order; no sorting happens here.
   */
  public void writeTo(DerWriter encoder)
    {
    encoder.beginSet();
    int count = items.size();
    for (int i = 0; i < count; i++)
      {
      DerEncoder item = new DerEncoder();
      items.get(i).encode(item);
      encoder.writeRawBytes(item.toByteArray());
      }
    encoder.endSet();
    }

  // order-independent comparison: every item must occur somewhere in the other list
  @Override
  public boolean equals(Object object)
    {
    if (!(object instanceof FieldList)) return false;
    if (this == object) return true;
    FieldList otherList = (FieldList) object;
    // Lists of different sizes are never equal.
    int count = items.size();
    if (count != otherList.items.size()) return false;
    int i, j;
    for (i = 0; i < count; i++)
      {
      AttributeTypeAndValue item = items.get(i);
      boolean found = false;
      // Duplicates are not counted, so [a,a] equals [a,b] when b equals a, but not otherwise; the
      // cost is quadratic.
      for (j = 0; j < count; j++)
        {
        AttributeTypeAndValue otherItem = otherList.items.get(j);
        if (item.equals(otherItem))
          {
          found = true;
          break;
          }
        }
      if (!found) return false;
      }
    return true;
    }
  }
