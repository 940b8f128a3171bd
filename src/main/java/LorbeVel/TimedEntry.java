package LorbeVel;

class TimedEntry {
    public long timestamp;
    public Object value;

    public boolean isExpired(int ttlSeconds) {
        // A negative TTL means the entry never expires. A TTL of 0 expires at once.
        if (ttlSeconds < 0) {
            return false;
        }
        // Seconds are converted as a long, so large TTLs don't overflow int.
        return System.currentTimeMillis() - timestamp >= ttlSeconds * 1000L;
    }

    public TimedEntry copy() {
        TimedEntry copy = new TimedEntry();
        copy.timestamp = timestamp;
        // Assumes value is an Object[] and throws ClassCastException otherwise. The array is
        // cloned shallowly.
        copy.value = ((Object[]) value).clone();
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
