package LorbeVel;

/**
 * Base for Clock implementations that are tied to a TaskContext given at construction.
 */
abstract class AbstractDelegate implements Clock {
  protected final TaskContext owner;

  protected AbstractDelegate(TaskContext owner) {
    this.owner = owner;
  }
}
