package LorbeVel;

/**
 * Builds EDI nodes from type codes 0 to 6; the segment or tag is used only by the types that take
 * one.
 */
class NodeFactory extends AddressBase
  {
  public EdiNode createNode(int nodeType)
    {
    return createNode(nodeType, null, "");
    }
  public EdiNode createNode(int nodeType, String tag)
    {
    return createNode(nodeType, null, tag);
    }
  public EdiNode createNode(int nodeType, Segment nodeSegment)
    {
    return createNode(nodeType, nodeSegment, "");
    }
  public EdiNode createNode(int nodeType, Segment nodeSegment, String tag)
    {
    switch (nodeType)
      {
      case 0:
        {
        return new BufferList();
        }
      case 1:
        {
        return new NodeWrapper(nodeSegment);
        }
      case 6:
        {
        return new PlainNode();
        }
      case 3:
        {
        return new ItemReference(nodeSegment);
        }
      case 4:
        {
        return new GroupHandler(nodeSegment);
        }
      case 5:
        {
        return new TransactionEntry(nodeSegment);
        }
      case 2:
        {
        return new TaggedNode(tag);
        }
      // Any code outside 0 to 6 throws SshException 1099.
      default:
        throw new SshException(1099, "Invalid EDINode type.");
      }
    }
  }
