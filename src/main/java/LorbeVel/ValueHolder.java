package LorbeVel;

/**
 * Holds one value; a holder made without one reads null.
 */
class ValueHolder<T> {
    private T value;

    ValueHolder() {
    }

    ValueHolder(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

}
