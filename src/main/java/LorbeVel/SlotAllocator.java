package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses slot indexes; each slot is IN_USE, PENDING or FREE, and every access holds lock.
 */
class SlotAllocator
{
  private static int IN_USE = 1;
  private static int PENDING = 2;
  private static int FREE = 3;
  private Object lock = new Object();
  private List<Integer> slots;

  public SlotAllocator()
  {
    this.slots = new ArrayList<Integer>();
  }

  // Returns the indexes of free slots and marks them as pending.
  public ArrayList<String> collectFree()
  {
    ArrayList result = new ArrayList();

    synchronized (this.lock)
    {
      for (int i = 0; i < this.slots.size(); i++)
      {
        if (this.slots.get(i).intValue() == FREE)
        {
          result.add(StringUtils.intToString(i));

          this.slots.set(i, PENDING);
        }
      }

    }

    return result;
  }

  public int acquire()
  {
    int size = -1;

    synchronized (this.lock)
    {
      // Picks the lowest FREE index, and grows the list only when no slot is free.
      for (int i = 0; i < this.slots.size(); i++)
      {
        if (this.slots.get(i).intValue() == FREE)
        {
          size = i;
          break;
        }
      }

      if (size < 0)
      {
        this.slots.add(Integer.valueOf(IN_USE));
        size = this.slots.size() - 1;
      }

      else {
        this.slots.set(size, Integer.valueOf(IN_USE));
      }

      return size;
    }
  }

  public void release(int index) throws ODataException
  {
    synchronized (this.lock)
    {
      // An index that was never allocated fails. Releasing a slot twice just marks it FREE again.
      if ((index < 0) || (index >= this.slots.size()))
      {
        throw ErrorFactory5.create(ErrorCategory.RSB, "Should not happen.");
      }

      this.slots.set(index, Integer.valueOf(FREE));
    }
  }

  public void freePending()
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.slots.size(); i++)
      {
        if (this.slots.get(i).intValue() == PENDING)
        {
          this.slots.set(i, FREE);
        }
      }

    }

  }

  public void reset()
  {
    synchronized (this.lock)
    {
      // Drops all slots, so indexes handed out earlier no longer refer to anything.
      this.slots = new ArrayList();
    }
  }
}
